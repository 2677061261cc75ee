package co.evbedex.alaska.utils;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonSetLineLightLevelRequest;
import co.evbedex.alaska.oobemodel.BulbType;

import org.apache.commons.lang.ObjectUtils;

public class LinePulseUtils {

    static final String TAG=Tag.make(LinePulseUtils.class);

    private static boolean mPulsingActive = false;
    private static boolean mDimmable = false;
    @Nullable
    private static NoonLine mLineToPulse;
    private static Handler mHandler;

    /**
     * enableLinePulsing()
     *
     * Subsequent calls to enableLinePulsing should be made as lines are toggled/selected
     * So the pulsing task will:
     *    1. Cancel any existing pulsing.
     *    2. Resume pulsing of the new line.
     *
     * @param handler Handler used to schedule the pulsing
     * @param lineToPulse The line to pulse.
     * @param pulseOn If pulseOn == true, begin pulsing, otherwise stop any ongoing pulsing and park the line.
     */
    public static synchronized void enableLinePulsing(Handler handler, @Nullable NoonLine lineToPulse, boolean pulseOn) {
        Log.d(TAG,"enableLinePulsing on: "+(lineToPulse != null ? lineToPulse.getGuid() : null) + "  pulse:"+pulseOn);

        //If we have an active pulse for a line, and we are changing to a new line, then close off pulse for current line.
        if (mPulsingActive && mLineToPulse != null && lineToPulse != null && !ObjectUtils.equals(lineToPulse.getGuid(),mLineToPulse.getGuid())) {
            mHandler.removeCallbacks(pulseHeartBeat);
            parkLine();
        }

        if(lineToPulse==null) {
            Log.e(TAG,"ERROR: Can't pulse null line - aborting line pulsing!");
            return;
        }

        mHandler = handler;
        mLineToPulse = lineToPulse;
        if (pulseOn) {
            mPulsingActive = true;
            mDimmable = (mLineToPulse.getBulbType() != null && BulbType.findBulbType(mLineToPulse.getBulbType()).isDimmable());

            //Start/Resume pulsing for this line
            mHandler.removeCallbacks(pulseHeartBeat);
            mHandler.post(pulseHeartBeat);
        }
        else {
            //Done with pulsing and resume normal operation... park the line we are pulsing at resting 'full on' and clean
            //   to line pulsing vars (so any future call to enableLinePulsing() starts off clean.
            mHandler.removeCallbacks(pulseHeartBeat);
            parkLine();
            mPulsingActive = false;
            mHandler = null;
            mLineToPulse = null;
        }
    }

    private static boolean pulseToggle=false;
    private static  Runnable pulseHeartBeat = new Runnable() {
        @Override
        public void run() {
            boolean recurse = true;

            NoonSetLineLightLevelRequest request = new NoonSetLineLightLevelRequest();
            request.setLine(mLineToPulse.getGuid());
            if (!pulseToggle) {
                request.setLightLevel(100l);
                request.setTransitionTime(mDimmable?1000l:0l);  //Transition only on dimmable bulbs
            } else {
                request.setLightLevel(mDimmable?25l:0l);
                request.setTransitionTime(mDimmable?1000l:0l);  //Transition only on dimmable bulbs
            }
            pulseToggle = !pulseToggle;

            try {
                KushHelper.getInstance().setLineLightLevel(request, new SimpleCallback<>("setLineLightLevel()"));
            } catch (IllegalStateException e) {
                recurse = false;
            }

            //Schedule next heart beat
            if (recurse) {
                mHandler.postDelayed(pulseHeartBeat,750l*2);
            }
        }
    };

    private static void parkLine() {
        Log.d(TAG,"parkLine: "+mLineToPulse.getGuid());
        NoonSetLineLightLevelRequest request = new NoonSetLineLightLevelRequest();
        request.setLine(mLineToPulse.getGuid());
        request.setLightLevel(mDimmable?90l:100l);
        request.setTransitionTime(mDimmable?1000l:0l);
        KushHelper.getInstance().setLineLightLevel(request, new SimpleCallback<>("setLineLightLevel()"));
    }
}
