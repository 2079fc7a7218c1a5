package com.dallerio.radio70;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Launches app screens by class name or by Intent.
 * Handles both direct Activity launches and runIntent-based launches.
 */
public final class ActivityLauncher {

    /**
     * Launches an activity from the given parent using an Intent.
     * Hands the Intent to the ServiceHelper.
     *
     * @param parent Parent activity
     * @param intent Intent to start
     */
    public static void launchActivity(final Activity parent, final Intent intent) {
        // Both launch paths call prepare before building and starting the request.
        ServiceHelper.prepare();
        ServiceHelper.start(parent, new LaunchRequest(parent, intent));
    }

    /**
     * Launches an activity from the given parent using a class name.
     * Routes by class type: Activities launch directly, other classes get
     * their runIntent method invoked.
     *
     * @param parent Parent activity
     * @param relativeClassName Class name relative to the app package
     * @param screenName Name of the screen
     */
    public static void launchActivityByName(final Activity parent,
            final String relativeClassName, final String screenName) {
        // The name is resolved relative to the app package. For example, package com.example with
        // "ui.Main" gives com.example.ui.Main.
        final String className = parent.getPackageName() + "." + relativeClassName;
        try {
            // Load the class
            final Class<?> classObject = Class.forName(className);

            // Check whether we need to launch it...
            if (Activity.class.isAssignableFrom(classObject)) {
                final Intent intent = new Intent(parent, classObject);
                // If an instance is already in the task, CLEAR_TOP finishes the activities above
                // it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Start the activity!
                ServiceHelper.prepare();
                ServiceHelper.start(parent, new LaunchRequest(parent, intent));
            } else {
                // Instantiate object and call its runIntent method
                final Object instance = classObject.newInstance();
                // A non-Activity class is built with its no-argument constructor, then its
                // runIntent methods are called.
                invokeRunIntent(classObject, instance, parent);
            }
        } catch (ClassNotFoundException ignored) {
            // A missing class is reported in a toast, as are instantiation or access failures.
            final String message = "Unknown class '" + className + "'"
                    + " for '" + screenName + "' activity.";
            Toast.makeText(parent, message, Toast.LENGTH_LONG).show();
        } catch (InstantiationException | IllegalAccessException e) {
            Toast.makeText(parent, "Cannot open class '" + className + "' for '" + screenName
                    + "' activity: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Invokes every declared method named runIntent on the provided object,
     * passing the parent activity.
     * The object's runIntent method must have the following signature:
     * void runIntent(Activity activity);
     *
     * @param classObject Class to invoke runIntent on
     * @param instance Object to invoke runIntent on
     * @param parent Parent activity
     */
    private static void invokeRunIntent(final Class<?> classObject,
            final Object instance, final Activity parent) throws IllegalAccessException {
        // getDeclaredMethods lists non-public methods but not inherited ones, so runIntent must be
        // declared on the class itself.
        final Method[] methods = classObject.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals("runIntent")) {
                try {
                    // Every method with this name is invoked, so each one must accept a single
                    // Activity argument.
                    method.invoke(instance, parent);
                } catch (InvocationTargetException e) {
                    // Exceptions thrown by runIntent are reported in a toast
                    Toast.makeText(parent, "'" + classObject.getName() + "' failed to start: "
                            + e.getCause(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
