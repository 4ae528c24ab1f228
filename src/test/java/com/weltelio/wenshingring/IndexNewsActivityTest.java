package com.weltelio.wenshingring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IndexNewsActivityTest {

    @Test
    public void launcherShowsVersionAndStartsService() {
        IndexNewsActivity a = Robolectric.buildActivity(IndexNewsActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) a.findViewById(R.id.textViewVer)).getText().toString());
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerSocketService.class.getName(), service.getComponent().getClassName());
        // no device saved yet: the device grid opens
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("IndexActivity"));
    }
}
