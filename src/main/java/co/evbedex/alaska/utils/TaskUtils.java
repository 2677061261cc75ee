/*
 * Looks through the app's own tasks via ActivityManager.getAppTasks, either to hide them from the
 * recents screen or to check whether one is running. A task is identified by the fully qualified
 * class name of its base intent's component, compared with Class.getName of the given class.
 */
package co.evbedex.alaska.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class TaskUtils {
    static final String TAG = Tag.make(TaskUtils.class);
    private TaskUtils() {}

    /**
     * <p>
     *     Excludes all of the app's tasks from recent apps, except the task whose base activity is {@code isolater}.
     *     With a null {@code isolater} every task is excluded.
     * </p>
     * @param context
     * @param isolater
     */
    public static void excludeOthers(Context context, Class isolater) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null && tasks.size() > 0) {
                for (ActivityManager.AppTask task : tasks) {
                    ComponentName compName= task.getTaskInfo().baseIntent.getComponent();
                    String className = compName.getClassName();
                    // Every task starts marked for exclusion; only a task whose base activity
                    // matches isolater is spared.
                    boolean isExclude = true;
                    if (isolater != null) {
                        isExclude = !className.equals(isolater.getName());
                    }
                    Log.d(TAG, "compName: " + className + " exclude: " + isExclude);
                    // The matching task is left untouched rather than set to false, so an
                    // exclusion set on it earlier stays in place.
                    if (isExclude) {
                        task.setExcludeFromRecents(isExclude);
                    }
                }
            }
        }
    }

    /**
     * Returns true when any app task has isolater as its base activity. isolater must not be null,
     * because its name is read for every task.
     */
    public static boolean isRunning(Context context, Class isolater) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null && tasks.size() > 0) {
                for (ActivityManager.AppTask task : tasks) {
                    ComponentName compName = task.getTaskInfo().baseIntent.getComponent();
                    String className = compName.getClassName();
                    if (isolater.getName().equals(className)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
