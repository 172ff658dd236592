/*
 * Builds the home-screen widget's look from the notification_collapsed layout, lets
 * backgroundService.drawwidget fill it in, then hands it to AppWidgetManager. onUpdate does this
 * for every id the system passes, while upwidg redraws one given id on demand. The other callbacks
 * only log after the base class runs.
 */
package la.daube.photochiotte;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ExampleAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "YYYwdg";


    /**
     * Redraws a single widget; the loop over getAppWidgetIds only logs the ids bound to this
     * provider, and only widgetId itself is updated.
     */
    public void upwidg(Context context, int widgetId)
    {
        llog.d( TAG, "upwidg " + widgetId );
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed);

        backgroundService.drawwidget(remoteViews, context);

        AppWidgetManager man = AppWidgetManager.getInstance(context);
        ComponentName comp = new ComponentName(context.getPackageName(), ExampleAppWidgetProvider.class.getName());
        int[] wdg = man.getAppWidgetIds(comp);
        for( int j = 0; j < wdg.length; j++ )
            llog.d( TAG, "upwidg " + widgetId + " - " + wdg[j] );

        man.updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own fresh RemoteViews, drawn the same way as in upwidg.
        for (int i=0; i<appWidgetIds.length; ++i) {
            int appWidgetId = appWidgetIds[i];

            llog.d( TAG, "onUpdate " + appWidgetId );
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed);

            backgroundService.drawwidget(remoteViews, context);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }



    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        llog.d( TAG, "onEnabled()" );
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        llog.d( TAG, "onDisabled()" );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call dispatches the broadcast to onUpdate, onEnabled and onDisabled, so
        // removing it would stop those callbacks.
        super.onReceive(context, intent);
        llog.d( TAG, "onReceive() " + intent.getAction() );

    }

}
