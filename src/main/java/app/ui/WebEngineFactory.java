/*
 * Overrides a(Context) to build the engine object from a new builder; the builder's f is set to a
 * FrameScheduler over the single config given to the constructor, and its a and b flags are set to
 * false.
 */
package app.ui;

import android.content.Context;

import app.config.FrameScheduler;

public final class WebEngineFactory extends u.m_2 {
    public final w.Q_2 engineConfig;

    public WebEngineFactory(Context context, w.Q_2 engineConfig) {
        super(context);
        this.engineConfig = engineConfig;
    }

    @Override
    public final w.K_2 a(Context context) {
        n.u_2 builder = new n.u_2(context);
        o.d_2[] configs = { engineConfig };
        builder.f = new FrameScheduler(configs);
        builder.a = false;
        builder.b = false;
        return builder.a();
    }
}
