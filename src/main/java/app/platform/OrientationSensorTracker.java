/*
 * Tracks device orientation as 1 or 2 from accelerometer readings and publishes each result to
 * subscribers. startListening registers the inner listener with the SensorManager, and
 * stopListening removes it. Each sensor event rewrites the orientation field and pushes the value
 * into a PublishSubject. observeOrientation re-emits those values on the Android main thread.
 */
package app.platform;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class OrientationSensorTracker {
    public final Context context;
    /**
     * Starts at 1 until the first event and then holds the latest result. The subject does not
     * replay values, so a late subscriber only sees readings that arrive after it subscribes.
     */
    public int orientation = 1;
    public final Subject<Integer> orientationSubject = PublishSubject.create();
    public final SensorEventListener sensorListener;

    public class OrientationListener implements SensorEventListener {
        public OrientationListener() {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                float yaxis = event.values[0];
                float xaxis = event.values[1];
                // Orientation is 2 only when the first axis exceeds 5 and the second lies strictly
                // between -5 and 5. Example: (9.8, 0.5) gives 2, while (0.3, 9.8) or (9.8, 6.0)
                // give 1.
                if (yaxis > 5.0f && xaxis < 5.0f && xaxis > -5.0f) {
                    OrientationSensorTracker.this.orientation = 2;
                } else {
                    OrientationSensorTracker.this.orientation = 1;
                }
                OrientationSensorTracker.this.orientationSubject.onNext(Integer.valueOf(OrientationSensorTracker.this.orientation));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    public OrientationSensorTracker(Application context) {
        this.context = context;
        this.sensorListener = new OrientationListener();
    }

    public Observable<Integer> observeOrientation() {
        // Observers receive values on the main thread.
        return this.orientationSubject.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only the one listener instance created in the constructor is registered, so unregistering it
     * here stops all of this tracker's updates.
     */
    public void stopListening() {
        ((SensorManager) this.context.getSystemService("sensor")).unregisterListener(this.sensorListener);
    }

    /**
     * Sensor type 1 is Sensor.TYPE_ACCELEROMETER and rate 3 is SensorManager.SENSOR_DELAY_NORMAL.
     */
    public void startListening() {
        ((SensorManager) this.context.getSystemService("sensor")).registerListener(this.sensorListener, ((SensorManager) this.context.getSystemService("sensor")).getDefaultSensor(1), 3);
    }
}
