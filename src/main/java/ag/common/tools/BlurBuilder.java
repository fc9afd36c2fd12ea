package ag.common.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blurred copy of a bitmap for screen backgrounds.
 */
public class BlurBuilder {
    private static final float SCALE = 0.4f;

    /**
     * The image is scaled down first, which also widens the blur. radius is at most 25. Returns
     * null when RenderScript is not available.
     */
    public static Bitmap blur(Context context, Bitmap image, float radius) {
        Bitmap input = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * SCALE)),
                Math.max(1, Math.round(image.getHeight() * SCALE)), false);
        Bitmap output = Bitmap.createBitmap(input);
        RenderScript rs = null;
        try {
            rs = RenderScript.create(context);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation in = Allocation.createFromBitmap(rs, input);
            Allocation out = Allocation.createFromBitmap(rs, output);
            script.setRadius(Math.min(radius, 25f));
            script.setInput(in);
            script.forEach(out);
            out.copyTo(output);
            return output;
        } catch (RSRuntimeException | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        } finally {
            if (rs != null) rs.destroy();
        }
    }
}
