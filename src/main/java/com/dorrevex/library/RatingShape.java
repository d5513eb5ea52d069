/*
 * Builds one reusable Path as either a circle or a star. Each setter resets that shared path
 * first, so whichever setter ran last decides what getPath returns. The Paint is only stored here.
 */
package com.dorrevex.library;

import android.graphics.Paint;
import android.graphics.Path;

public class RatingShape extends BaseShape {

    private Paint mPaint;
    private Path mPath;


    public RatingShape(Paint paint) {
        this.mPaint = paint;
        mPath = new Path();
    }


    public void setCircle(float x, float y, float radius, Path.Direction dir) {

        mPath.reset();

        mPath.addCircle(x, y, radius, dir);
    }

    /**
     * 绘制星型
     *
     * @param centerX    X
     * @param centerY    Y
     * @param outerRadius 外层半径
     * @param innerRadius 内层半径
     * @param corners    角数
     */
    public Path setStar(float centerX, float centerY, float outerRadius, float innerRadius, int corners) {
        // step is the angle between neighbouring tips, and half puts each inner vertex midway
        // between them; for 5 corners that gives 72° and 36°.
        double step = Math.PI * 2 / corners;
        double half = step / 2;

        mPath.reset();

        // Angle 0 places the first tip directly right of the centre.
        mPath.moveTo((float) (centerX + Math.cos(0) * outerRadius), (float) (centerY + Math.sin(0) * outerRadius));
        mPath.lineTo((float) (centerX + Math.cos(half) * innerRadius), (float) (centerY + Math.sin(half) * innerRadius));

        // Adds the remaining corners-1 tip/inner pairs, so the path has 2*corners vertices.
        for (int i = 1; i < corners; i++) {
            mPath.lineTo((float) (centerX + Math.cos(step * i) * outerRadius), (float) (centerY + Math.sin(step * i) * outerRadius));//外部点坐标
            mPath.lineTo((float) (centerX + Math.cos(step * i + half) * innerRadius), (float) (centerY + Math.sin(step * i + half) * innerRadius));//内部点坐标
        }

        // Closing joins the last inner point back to the first tip.
        mPath.close();
        return mPath;
    }


    @Override
    public Path getPath() {
        return mPath;
    }
}
