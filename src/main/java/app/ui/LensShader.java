package app.ui;

import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;

public abstract class LensShader {
    /**
     * Builds an AGSL barrel-distortion shader; samples that land outside the
     * frame are drawn black.
     */
    public static RuntimeShader createShader() {
        // RuntimeShader needs API 33 or newer.
        String sksl =
            "uniform shader content; " +
            "uniform float2 size; " +
            "uniform float k;" +
            "half4 main(float2 p) {" +
            "  float2 uv = p / size * 2.0 - 1.0;" +
            "  float2 d = uv * (1.0 + k * dot(uv, uv));" +
            "  if (abs(d.x) > 1.0 || abs(d.y) > 1.0) return half4(0.0, 0.0, 0.0, 1.0);" +
            "  return content.eval((d * 0.5 + 0.5) * size);}";
        return new RuntimeShader(sksl);
    }

    /** Set the source dimensions so the shader can compute the UV grid. */
    public static void setSize(RuntimeShader s, float w, float h) {
        // Must match the content size in pixels, or the distortion centre shifts.
        s.setFloatUniform("size", w, h);
    }

    /** Set the distortion strength. */
    public static void setCurvature(RuntimeShader s) {
        s.setFloatUniform("k", 0.035f);
    }

    /** Wraps the shader in a RenderEffect that feeds it the view's content. */
    public static RenderEffect createEffect(RuntimeShader shader) {
        // "content" must match the shader's uniform name.
        return RenderEffect.createRuntimeShaderEffect(shader, "content");
    }
}
