/*
 * Keeps a WebSocket to the notification endpoint open while the app is in the foreground, a URL is
 * set and the user is logged in. Incoming notification messages become NoonChange events on a
 * PublishSubject. Other threads steer it through setForeground, setURL and setObservable. run
 * loops forever: it polls every ten seconds while idle, and otherwise opens a socket, pings it and
 * reconnects when the socket drops or the URL changes. The inner listener runs on OkHttp's threads
 * and reports connection state back through volatile flags that the run loop reads.
 */
package co.evbedex.alaska.kush;

import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonField;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonViper;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.Tag;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.subjects.PublishSubject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Thread that runs when foreground and opens websocket connection
 * to receive Viper notifications. This thread runs until app is terminated by user.
 */
class ViperListener extends Thread {
    private static final String TAG = Tag.make(ViperListener.class);

    private volatile boolean mForeground = false;
    private volatile String mURL;
    /**
     * Set by setURL or by a socket failure; it cuts short both the connect wait and the ping loop
     * so the next pass reconnects.
     */
    private volatile boolean mRestart;
    /**
     * Only the run thread touches this; because it starts at zero, the first reconnect waits one
     * second.
     */
    private long mLastRetryTimestamp;
    private ViperSocketListener mListener = new ViperSocketListener();
    private PublishSubject<NoonChange> mObservable;
    private volatile WebSocket mWebSocket;

    /**
     * Sent when the socket opens and every fifteen seconds while connected; replies containing
     * pong are only logged.
     */
    private static final String PING = "{\"ping\":\"milk shake\"}";

    // ok http client with authenticator
    private OkHttpClient mLongPollClient = OkHttpUtils.getOkHttpClient(true);

    public boolean isForeground() {
        return mForeground;
    }

    public void setForeground(boolean foreground) {
        Logger.Companion.d(TAG, "setForeground: " + foreground);
        mForeground = foreground;
    }

    public void setObservable(PublishSubject<NoonChange> observable) {
        mObservable = observable;
    }

    /**
     * All three conditions are rechecked before every connect and after every ping sleep, so
     * logging out or going to the background closes the socket within one ping interval.
     */
    private boolean shouldListen() {
        return mForeground && mURL != null && KushHelper.getInstance().isLoggedIn();
    }

    public void setURL(String url) {
        // Null or unchanged URLs are ignored, so they never force a reconnect.
        if (url != null && !url.equals(mURL)) {
            mURL = url;
            mRestart = true;
        }
    }

    @Override
    public void run() {
        Logger.Companion.d(TAG, "viper start: " + currentThread().toString());
        while (true) {
            if (!shouldListen()) {
                try {
                    Thread.sleep(10000L);
                    Logger.Companion.d(TAG, "not listening");
                } catch (InterruptedException e) {
                    Logger.Companion.d(TAG, "waiting interrupted");
                }
                continue;
            }

            while (shouldListen()) {
                Logger.Companion.d(TAG, "listening started");

                // Cleared before connecting, so only changes that arrive from here on restart the
                // new socket.
                mRestart = false;

                // run the whole process of listening to notifications
                String url = mURL + "/api/notifications";
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                if (mWebSocket != null) {
                    mWebSocket.cancel();
                }
                // Reset here because onClosed for a socket closed below is ignored once mWebSocket
                // has been nulled, so the flag can still be true from the last connection.
                mListener.mConnected = false;
                mWebSocket = mLongPollClient.newWebSocket(request, mListener);

                // wait to see if connection gods will be merciful
                for (int i = 0; i < 30 && !mRestart && !mListener.isConnected(); i++) {
                    // Waits up to thirty seconds, stopping early when onOpen sets the connected
                    // flag or a restart is requested.
                    sleep(1000);
                }

                // check to see if we are connected
                if (mListener.isConnected()) {
                    Logger.Companion.d(TAG, "listener connected");

                    // loop until either connection dies, fp dies or we need to restart for some reason
                    while (mListener.isConnected() && shouldListen() && !mRestart) {
                        Logger.Companion.d(TAG, "send ping");
                        mWebSocket.send(PING);
                        sleep(15000);
                    }
                    if (mRestart) {
                        Logger.Companion.d(TAG, "restart = true");
                    }

                    // disconnect now if still connected
                    if (mWebSocket != null) {
                        Logger.Companion.d(TAG, "close socket");
                        // Uses normal closure status 1000; nulling the field makes any later
                        // callbacks from this socket stale.
                        mWebSocket.close(1000, null);
                        mWebSocket = null;
                    }
                }

                // back off ten seconds if last try was too soon
                int delay = 1000;
                // For example, a connection that lived for minutes waits 1000 ms before retrying,
                // while one that failed within ten seconds of the previous retry waits 10000 ms.
                if (System.currentTimeMillis() - mLastRetryTimestamp < 10000) {
                    delay = 10000;
                }
                sleep(delay);
                mLastRetryTimestamp = System.currentTimeMillis();
                // Called after every attempt, whether or not the socket connected.
                ModelViperObserver.getInstance().start();
            }

            Logger.Companion.d(TAG, "listener disconnected");
        }
    }

    /**
     * Swallows interrupts, so interrupting the thread only shortens the current sleep and never
     * stops the loop.
     */
    private void sleep(int time) {
        try {
            Logger.Companion.d(TAG, "sleep: " + time);
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on OkHttp's socket thread. Lenient parsing plus removing one trailing comma lets a
     * message ending in a comma parse as a single object. Any exception is logged, so a bad
     * message is dropped instead of escaping the callback.
     */
    private void processChunk(String buffer, NoonModel model) {
        try {
            Gson gson = new GsonBuilder().setLenient().create();

            buffer = buffer.trim();
            if (buffer.endsWith(",")) {
                buffer = buffer.substring(0, buffer.length() - 1);
            }

            NoonViper noonViper = gson.fromJson(buffer, NoonViper.class);

            if (BuildUtils.isDebug() && noonViper != null && noonViper.getData() != null &&
                    noonViper.getData().getChanges() != null) {
                for (NoonChange noonChange : noonViper.getData().getChanges()) {
                    Logger.Companion.d(TAG, "GUID: " + noonChange.getGuid() + "   TID: " +
                            noonChange.getTid());
                    for (NoonField field : noonChange.getFields()) {
                        Logger.Companion.d(TAG, "    Name: " + field.getName() + "   Value: " +
                                field.getValue());
                    }
                }
            }

            // Emits the changes in message order; if no observable has been set, they are parsed
            // and then discarded.
            if (noonViper != null && noonViper.getData() != null && noonViper.getData().getChanges() != null) {
                for (NoonChange change : noonViper.getData().getChanges()) {
                    if (mObservable != null) {
                        // pass it to observers next
                        mObservable.onNext(change);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.Companion.e(TAG, "exception: " + e);
        }
    }

    private class ViperSocketListener extends WebSocketListener {
        private volatile boolean mConnected = false;

        boolean isConnected() {
            return mConnected;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Logger.Companion.d(TAG, "onOpen");
            // Setting the flag ends the run loop's thirty-second wait.
            mConnected = true;
            webSocket.send(PING);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (text == null) {
                return;
            }

            if (text.trim().length() > 0 && text.contains("pong")) {
                Logger.Companion.d(TAG, "onMessage: " + text);
            }

            // Only text containing notification is parsed; other messages, such as pong replies,
            // are dropped after optional logging.
            if (text.contains("notification")) {
                processChunk(text, NoonModelService.getInstance().getModel());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {

        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.Companion.d(TAG, "onClosed");
            // Events from a socket that the run loop has already replaced or closed must not clear
            // the flag for the current one.
            if (webSocket != mWebSocket) {
                return;
            }
            mConnected = false;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Logger.Companion.e(TAG, "viper websocket failed");
            if (webSocket != mWebSocket) {
                return;
            }
            // Requesting a restart lets the run loop skip straight to reconnecting on its next
            // check.
            mRestart = true;
            // OkHttp sends no onClosed after a failure.
            mConnected = false;
        }
    }
}
