package jp.norrilor.hinakin.dietkokuban2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DietKokubanConfigureActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Intent configureIntent(int appWidgetId) {
        return new Intent(context, DietKokubanConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    }

    /** The next activity started for a result with this class name; others are passed over. */
    static Intent startedFor(Activity activity, String className) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && className.equals(started.intent.getComponent().getClassName())) {
                return started.intent;
            }
        }
        return null;
    }

    @Test
    public void placedWidgetOpensConfigureScreenWithDisclosure() {
        int appWidgetId = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(DietKokubanWidget.class, R.layout.diet_kokuban_widget);
        Activity activity = Robolectric.buildActivity(DietKokubanConfigureActivity.class,
                configureIntent(appWidgetId)).setup().get();

        Intent disclosure = startedFor(activity, Disclosure.class.getName());
        assertEquals(Disclosure.class.getName(), disclosure.getComponent().getClassName());
        assertEquals(appWidgetId, disclosure.getIntExtra("appWidgetId", 0));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void noWidgetIdClosesAtOnce() {
        Activity activity = Robolectric.buildActivity(DietKokubanConfigureActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
