/*
 * Draws a thin segmented progress bar with one segment per 4:3 image of a Program, and steps a
 * slideshow in a supplied ImageView as the fill reaches segment ends. setProgram must come before
 * drawing, since onDraw and drawImage read the image array and target view it stores. setLatPos
 * only stores the position, and nothing here calls invalidate. onDraw turns the position into a
 * fill length, fills finished segments and part of the current one, and calls drawImage when the
 * fill lands exactly on a segment's right edge. drawImage loads the next image with Glide and
 * resets the position when it wraps to the first image.
 */
package ag.a24h.widgets;

import ag.a24h.api.models.Program;
import ag.a24h.api.models.system.Image;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ProgressImageLine extends View {

    private static final String TAG = "ProgressImageLine";
    private Paint paint;
    private Paint paintActive;
    /**
     * Progress value set by setLatPos; it is -1 until set, which gives a negative fill length and
     * nothing filled.
     */
    private int nLastPoss = -1;
    private Program nCurrentProduct;
    private Image[] images;
    /**
     * Fill length seen by the previous draw, so an image step happens at most once per new length.
     */
    private long lastLength;
    /**
     * Steps requested by onDraw; drawImage compares this count with indexImage, the image shown,
     * which is -1 before the first load.
     */
    private long drawImageIndex = 0;
    private int indexImage = -1;
    private ImageView mMainImage;
    private boolean isBurLoad = false;

    public ProgressImageLine(Context context) {
        super(context);
        init();
    }

    public ProgressImageLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressImageLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#77ebebeb"));
        paint.setStyle(Paint.Style.FILL);

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#dd888888"));

        paintActive = new Paint();
        paintActive.setColor(Color.parseColor("#eeeeee"));
        paintActive.setStyle(Paint.Style.FILL);

        Paint paintActiveStroke = new Paint();
        paintActiveStroke.setStyle(Paint.Style.STROKE);
        paintActiveStroke.setColor(Color.parseColor("#eeeeee"));

    }

    public void setProgram(Program product, ImageView imageView) {
        this.nCurrentProduct = product;
        this.mMainImage = imageView;
        this.images = nCurrentProduct.getImages("4:3");
    }

    public void setLatPos(int pos) {
        this.nLastPoss = pos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (nCurrentProduct == null) return;
        int perc = GlobalVar.scaleVal(10);

        if (images.length == 0) return;
        // Segment width in the 380-unit track, integer-divided: 4 images give 95, and the gap cut
        // from each segment's end is then scaleVal(9), never less than scaleVal(2).
        int width = 380 / images.length;

        int underlineThickness = GlobalVar.scaleVal(width / 10);
        if (underlineThickness < GlobalVar.scaleVal(2))
            underlineThickness = GlobalVar.scaleVal(2);


        // Fill length in track units, scaled like the segment edges before rounding, so it grows by
        // at most one pixel a step. With nLastPoss 400 and 4 images: 400*380/800 = 190 before scaling.
        int len = GlobalVar.scaleVal((float) nLastPoss * 380 / (images.length * 2 * 100));


        long underLineThick = GlobalVar.scaleVal(4);
        long top1 = -1;
        // The bar spans from y -1 to 2 plus scaleVal(4).
        long top2 = 2 + underLineThick;
        long leftPos;
        long rightPos;

        for (int i = 0; i < images.length; i++) {
            leftPos = GlobalVar.scaleVal(i * width);
            rightPos = GlobalVar.scaleVal((i + 1) * width);
            rightPos -= underlineThickness;

            if (rightPos < len) {
                canvas.drawRect(perc + leftPos, top1,
                        perc + rightPos + 1,
                        top2,
                        paintActive);
            } else {
                canvas.drawRect(perc + leftPos, top1,
                        perc + rightPos + 1,
                        top2,
                        paint);

                // Only the first unfilled segment sees a changed length, because lastLength is
                // updated there.
                if (lastLength != len) {
                    lastLength = len;
                    if (rightPos == len) {
                        drawImageIndex++;
                        drawImage();
                    }
                }
                // Partial fill for the segment that holds the end of the fill, drawn from its left
                // edge up to len.
                if (leftPos < len && rightPos + underlineThickness > len) {
                    canvas.drawRect(perc + leftPos,
                            top1,
                            perc + len,
                            top2,
                            paintActive);
                }
            }
        }
    }

    public void drawImage() {
        // Runs only when drawImageIndex differs from indexImage: an outside call before any draw
        // loads image 0, and a second such call returns because both values are then 0.
        if (!(drawImageIndex != indexImage)) return;
        if (images == null || images.length == 0) return;

        indexImage++;
        indexImage = indexImage % images.length;
        // Wrapping back to the first image restarts the fill from zero.
        if (indexImage == 0) {
            nLastPoss = 0;
        }
        String imagePost = images[indexImage].src
                + "?w=" + GlobalVar.scaleVal(400) + "&h=" + GlobalVar.scaleVal(300)
                + "&resize=true";
        Glide.with(getContext()).load(imagePost).into(mMainImage);

    }
}
