package com.example.appgt85;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.appgt85.Link.GSMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void menuOpensScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonGSM).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GSMActivity.class.getName(), next.getComponent().getClassName());
        GSMActivity gsm = Robolectric.buildActivity(GSMActivity.class, next).setup().get();
        assertEquals(MainActivity.MODE.MODE_GSM, MainActivity.MODE_WORK);
    }
}
