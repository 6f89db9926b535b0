package com.ellelix.android;

import android.os.Handler;
import android.os.Message;

import com.ellelix.android.packages.PackageEvent;

/**
 * Handles messages sent to the application and forwards them to the
 * registered user interface handlers.
 */
class ServiceHandler extends Handler {

    /** The application instance. */
    final ElleLixApplication application;

    /**
     * Constructs a new instance of a service handler from the parent
     * application instance.
     * 
     * @param app
     *            the parent application instance.
     */
    ServiceHandler(final ElleLixApplication app) {
        super();
        this.application = app;
    }

    @Override
    public void handleMessage(final Message message) {
        // These codes are the protocol with the senders; the sender side must use the same values.
        switch (message.what) {
            case 65537:
                // Register the audit message processor.
                this.application.auditHandler = (Handler) message.obj;

                break;
            case 65538:
                // Reply to the requesting handler with the registered audit
                // handler.
                if (this.application.auditHandler != null) {
                    final Message messageLocal = Message.obtain();
                    messageLocal.obj = this.application.auditHandler;
                    messageLocal.what = 65538;
                    ((Handler) message.obj).sendMessageAtFrontOfQueue(messageLocal);
                } else {
                    // No audit handler registered yet, retry later with a copy
                    // of the message being handled.
                    this.application.handler.sendMessageDelayed(Message.obtain(message), 250L);
                }

                break;
            case 65540:
                // Pass the package event to the application.
                this.application.queueEvent((PackageEvent) message.obj);

                break;
            case 65541:
                this.application.flushEvents();

                break;
            case 65542:
                // Forward to the audit handler, if registered.
                if (this.application.auditHandler != null) {
                    this.application.auditHandler.sendEmptyMessage(65542);
                }

                break;
            case 131073:
                // Register the progress message handler.
                this.application.progressHandler = (Handler) message.obj;

                break;
            case 131074:
                // Forward a progress message to the progress handler.
                if (this.application.progressHandler != null) {
                    final Message messageProgress = Message.obtain();
                    messageProgress.what = 131074;
                    messageProgress.obj = message.obj;
                    this.application.progressHandler.sendMessage(messageProgress);
                } else {
                    // No progress handler registered yet, retry later with a
                    // copy of the message being handled.
                    this.application.handler.sendMessageDelayed(Message.obtain(message), 250L);
                }

                break;
            case 131075:
                // Run the runnable to update icons in the progress list.
                ((AppIconHolder) message.obj).run();

                break;
            default:
                break;
        }
    }
}
