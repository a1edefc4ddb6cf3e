/*
 * Replaces Robolectric's Activity shadow for the managed-dialog calls, so showDialog,
 * dismissDialog and removeDialog run the real Activity code. That code prepares a dialog before
 * every showing. Each override forwards to a reflector whose Direct methods reach the real
 * implementation instead of the shadow.
 */
package lanlabex.genesis.app;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Managed dialogs as Android runs them: Robolectric's own prepares a dialog only when it creates
 * it, where Android prepares it before every showing.
 */
@Implements(Activity.class)
public class RealManagedDialogs extends ShadowActivity
{
    /**
     * The activity instance this shadow belongs to, injected by Robolectric.
     */
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id)
    {
        reflector(ActivityReflector.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }

    /**
     * Direct makes each call skip the shadowed method, so a call cannot loop back into this class.
     */
    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
