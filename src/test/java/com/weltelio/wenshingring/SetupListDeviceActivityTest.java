/*
 * Drives SetupListDeviceActivity for the saved device WiFiRemote_ddeeff and checks what btnSave
 * persists. open() starts the screen with the SSID inside a Bundle under TAG_BUNDLE. saved()
 * parses the stored device JSON and converts the entry under that SSID with RingDevice.toClass, so
 * every check reads the stored record, not the screen's fields.
 */
package com.weltelio.wenshingring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.weltelio.wenshingring.lib.device.RingDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupListDeviceActivityTest {

    static SetupListDeviceActivity open() {
        Bundle b = new Bundle();
        b.putString(SetupListDeviceActivity.TAG_SSID, "WiFiRemote_ddeeff");
        return Robolectric.buildActivity(SetupListDeviceActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SetupListDeviceActivity.class).putExtra(SetupListDeviceActivity.TAG_BUNDLE, b)).setup().get();
    }

    static RingDevice saved() throws Exception {
        return RingDevice.toClass(new JSONObject(IndexActivityTest.saved()).getString("WiFiRemote_ddeeff"));
    }

    @Test
    public void saveWritesEditsBackAndResetReloads() throws Exception {
        IndexActivityTest.saveDevices("ddeeff");
        // The stored auto-pop flag is read first because the click below must flip it: the saved
        // value afterwards is expected to be its opposite.
        boolean autoPop = saved().is_auto_pop();
        SetupListDeviceActivity a = open();
        ((EditText) a.findViewById(R.id.editTextName)).setText("Front door");
        ((EditText) a.findViewById(R.id.editText_shotdown_sec)).setText("15");
        a.btnOnClick(a.findViewById(R.id.image_is_auto_pop));
        a.btnSave(null);
        assertTrue(a.isFinishing());
        RingDevice rd = saved();
        assertEquals("Front door", rd.getName());
        assertEquals(15, rd.getShotdown_sec());
        assertEquals(!autoPop, rd.is_auto_pop());

        a = open();
        EditText name = a.findViewById(R.id.editTextName);
        assertEquals("Front door", name.getText().toString());
        name.setText("Back door");
        // btnReset must reload the fields from the saved record. The unsaved "Back door" edit is
        // replaced by the stored "Front door", and the following save keeps that name.
        a.btnReset(null);
        assertEquals("Front door", name.getText().toString());
        a.btnSave(null);
        assertEquals("Front door", saved().getName());

        // an emptied number field is not saved and the screen stays
        a = open();
        ((EditText) a.findViewById(R.id.editText_ring_per_sec)).setText("");
        a.btnSave(null);
        assertFalse(a.isFinishing());
        assertEquals(15, saved().getShotdown_sec());

        // without the bundle the screen closes, and closes cleanly
        ActivityController<SetupListDeviceActivity> none = Robolectric.buildActivity(SetupListDeviceActivity.class).create();
        assertTrue(none.get().isFinishing());
        none.destroy();
    }
}
