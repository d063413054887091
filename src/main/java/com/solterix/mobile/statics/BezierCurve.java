package com.solterix.mobile.statics;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooths point lists by evaluating Bezier curves over blocks of up to 32 control points.
 */
public final class BezierCurve
{
    //region Static Methods
    public  static ArrayList<PointF> SmoothListBezier(final ArrayList<PointF> list, int smoothness)
    {
        BezierCurve bezierCurve = new BezierCurve();
        ArrayList<PointF> returned = new ArrayList<>();

        for (int i = 0; i < smoothness; i++)
        {
            // Each pass smooths the previous pass's points (the first pass the input), clears
            // returned and produces list.size() / 2 points per block. A list of fewer than 2
            // points gives 0 points.
            bezierCurve.Bezier2D(returned.isEmpty() ? list : new ArrayList<>(returned), (list.size() / 2), returned);
        }

        // A smoothness of 0, or a pass that adds nothing, returns the input list itself.
        return returned.isEmpty() ? list : returned;
    }
    //endregion

    //region Private - Methods
    private BezierCurve()
    {
        CreateFactorialTable();
    }

    private double factorial(int n)
    {
        if (n < 0)        throw new IllegalArgumentException("n is less than 0");
        // Block size 32 keeps n at most 31, within the 33-entry table.
        if (n > 32)     throw new IllegalArgumentException("n is greater than 32");  // either this or use BigInteger
        return FactorialLookup[n];
    }

    private void CreateFactorialTable()
    {
        FactorialLookup = new double[33];
        FactorialLookup[0] = 1.0;
        for (int i = 1; i < 33; i++)
        {
            FactorialLookup[i] = FactorialLookup[i-1] * i;
        }
    }

    private double Ni(int n, int i)
    {
        double a1 = factorial(n);
        double a2 = factorial(i);
        double a3 = factorial(n - i);
        return a1 / (a2 * a3);
    }

    private double Bernstein(int n, int i, double t)
    {
        // Fixes 0^0 at 1 so the curve's end terms stay defined at t = 0 and t = 1.
        double t_term = (t == 0.0 && i == 0) ? 1.0 : Math.pow(t, i);
        double one_minus_t_term = (n == i && t == 1.0 ? 1.0 : Math.pow(1.0 - t, n - i));
        return Ni(n, i) * t_term * one_minus_t_term;
    }

    /**
     * Evaluates the input points in blocks of up to 32 control points, producing cpts curve points per block.
     */
    private void Bezier2D(final List<PointF> b, int cpts, List<PointF> p)
    {
        p.clear();

        try
        {
            // Blocks are evaluated independently. For example, 70 points form blocks of 32, 32 and
            // 6, and with cpts 35 that yields 105 points.
            for (int j = 1; j <= (b.size() / 32) + 1; j++)
            {
                int icount;
                if (j * 32 <= b.size())
                {
                    icount = 32;
                }
                else
                {
                    icount = (b.size() % 32);
                }

                // A block without control points would only yield points at the origin
                if (icount == 0)
                {
                    continue;
                }

                double step = (1.0) / (cpts - 1);
                double U = 0.0;

                for (int k = 0; k != cpts; k++)
                {
                    // Snaps U to 1.0 when float accumulation lands just short, so each block ends
                    // exactly on its last control point.
                    if ((1.0 - U) < 5e-006)
                    {
                        U = 1.0;
                    }

                    double sum_x = 0.0;
                    double sum_y = 0.0;

                    for (int c = 0; c != icount; c++)
                    {
                        double temp = Bernstein(icount - 1, c, U);
                        int index = c + ((j - 1) * 32);
                        sum_x += b.get(index).x * temp;
                        sum_y += temp * b.get(index).y;
                    }

                    p.add(new PointF((float)sum_x, (float)sum_y));
                    U += step;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged, and p keeps the points added before it.
            Log.d(BezierCurve.class.getSimpleName(), "Error: " + e.getMessage());
        }
    }
    //endregion

    //region Global - Variables
    private double[] FactorialLookup;
    //endregion
}
