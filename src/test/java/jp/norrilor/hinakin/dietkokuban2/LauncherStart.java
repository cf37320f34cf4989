/*
 * One test walks the widget's setup path. It creates a widget id through the shadow
 * AppWidgetManager and passes that id to the configure activity. It broadcasts an update to this
 * package and drains the main looper so the widget provider's work runs. It then sizes the
 * widget's view by hand and draws both views to bitmaps.
 */
package jp.norrilor.hinakin.dietkokuban2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the launcher's part on Robolectric's Android. It places the widget, opens the
 * configure screen for it, sends the widget its update and writes pictures of both under target/.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // createWidget both allocates the id and inflates the given layout for the provider class.
        int appWidgetId = shadowOf(appWidgetManager)
                .createWidget(DietKokubanWidget.class, R.layout.diet_kokuban_widget);

        // setup() takes the activity through create, start and resume, so its window has a decor
        // view ready to draw.
        Activity configure = Robolectric.buildActivity(DietKokubanConfigureActivity.class,
                new Intent(context, DietKokubanConfigureActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();

        // setPackage keeps the broadcast inside this app, and the ids extra limits the update to
        // the one widget just created.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        // Broadcasts are delivered on the main looper; without idle the widget would still show
        // its unapplied layout.
        shadowOf(Looper.getMainLooper()).idle();

        // The returned view reflects the RemoteViews the widget provider last applied.
        View widget = shadowOf(appWidgetManager).getViewFor(appWidgetId);
        // Nothing parents this view, so it is measured with at most 600 pixels each way and then
        // laid out at its measured size; unmeasured, its width and height stay 0.
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());

        write(configure.getWindow().getDecorView(), "configure.png");
        write(widget, "widget.png");
    }

    private static void write(View view, String name) throws IOException {
        // Both views must already have a non-zero size, since createBitmap rejects a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
