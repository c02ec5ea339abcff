/*
 * Changes an activity window's screen and button brightness by writing WindowManager.LayoutParams
 * fields through reflection. A static time gate limits how often changes happen across all
 * instances. The static initializer looks up each field once and records whether it exists.
 * setBrightness writes the values and reapplies the window attributes only when the gate has
 * passed, and may push the gate forward. getBrightness reads the screen value back, and
 * getRemainingDelay reports the time left on the gate.
 */
package org.zaltara.nightclock;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Field;

class Brightness
{
    private static Field fieldScreenBrightness;
    private static Field fieldButtonBrightness;
    /**
     * Each flag stays false when its field lookup throws, and the code then skips that field.
     */
    private static Boolean allowScreenBrightnessChanges = false;
    private static Boolean allowButtonBrightnessChanges = false;
    
    /**
     * Wall-clock milliseconds before which setBrightness changes nothing. It is static, so every
     * instance shares it.
     */
    private static long noChangeBeforeThisTime = 0;
    private Activity activity;

    static
    {
        // Enable screen brightness changes if the field exists
        try
        {
            fieldScreenBrightness = WindowManager.LayoutParams.class.getField("screenBrightness");
            allowScreenBrightnessChanges = true;
        }
        catch (Exception e)
        {
            allowScreenBrightnessChanges = false;
        }
        
        // Enable button brightness changes if the field exists
        try
        {
            fieldButtonBrightness = WindowManager.LayoutParams.class.getField("buttonBrightness");
            allowButtonBrightnessChanges = true;
        }
        catch (Exception e)
        {
            allowButtonBrightnessChanges = false;
        }
    }
 
    public Brightness(Activity activity)
    {
        this.activity = activity;
    }
    
    public static void checkAvailable()    // Calling this forces the static initializer to run
    {
    }
    
    public boolean setBrightness(float value)
    {
        // A zero delay sets the gate to the current time, and the <= check lets the next call
        // through at once.
        return this.setBrightness(value, 0);
    }
    
    public boolean setBrightness(float value, long delay)
    {
        boolean retValue = false;
        
        // For example, a call at t=1000 with delay 5000 applies and sets the gate to 6000. A call
        // at t=3000 is refused and returns false, but its own delay of 2000 moves the gate to
        // 5000, so a refused call can shorten the gate as well as extend it.
        if (noChangeBeforeThisTime <= System.currentTimeMillis())
        {
            retValue = true;
            
            noChangeBeforeThisTime = System.currentTimeMillis() + delay;
            
            Log.d("Brightness", "Brightness set to " + value);
            
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            
            try
            {
                if (allowScreenBrightnessChanges)
                {
                    // The screen value is written unchanged, so a negative value, which window
                    // brightness treats as "use the system setting", passes through.
                    fieldScreenBrightness.setFloat(lp, value);
                }
                
                if (allowButtonBrightnessChanges)
                {
                    // A value of 0 or less gives the buttons a floor of 0.02 instead of being
                    // copied.
                    if (value > 0)
                    {
                        fieldButtonBrightness.setFloat(lp, value);
                    }
                    else
                    {
                        fieldButtonBrightness.setFloat(lp, 0.02f);     // Minimum button brightness
                    }
                }
            }
            catch (IllegalAccessException e)
            {
                Log.d("Brightness", "Set brightness failed");
            }

            // The attributes are reapplied even if a reflective write failed.
            activity.getWindow().setAttributes(lp);
        }
        else
        {
            if (delay > 0)
            {
                noChangeBeforeThisTime = System.currentTimeMillis() + delay;
            }
        }
        
        return retValue;
    }
    
    /**
     * Returns null when the screen field is unavailable. An access failure also turns off later
     * screen brightness writes.
     */
    public Float getBrightness()
    {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        
        try
        {
            if (allowScreenBrightnessChanges)
            {
                return fieldScreenBrightness.getFloat(lp);
            }
        }
        catch (IllegalAccessException e)
        {
            allowScreenBrightnessChanges = false;
        }
     
        return null;
    }
    
    public long getRemainingDelay()
    {
        long remainingDelay = 0;
        
        // Returns 0 once the gate time has passed.
        if (noChangeBeforeThisTime > System.currentTimeMillis())
        {
            remainingDelay = noChangeBeforeThisTime - System.currentTimeMillis();
        }
        
        return remainingDelay;
    }
}
