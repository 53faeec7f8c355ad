package io.privora.android.analyzemanagement;

import Jama.Matrix;
import Jama.QRDecomposition;

/**
 * Least-squares polynomial fit of y against x through a QR decomposition. Ordering compares
 * coefficients from the highest power down.
 */
public class PolynomialRegression implements Comparable<PolynomialRegression>{
    private int degree;
    private final String variableName;


    // polynomial regression coefficients
    private Matrix beta;

    // sum of squared residuals
    private double sse;

    // total sum of squares
    private double sst;

    public PolynomialRegression(double[] x, double[] y, int degree) {
        this(x, y, degree, "n");
    }

    // create a polynomial regression model for the given (x, y) data
    public PolynomialRegression(double[] x, double[] y, int degree, String variableName) {
        this.degree = degree;
        this.variableName = variableName;

        QRDecomposition qr = null;
        Matrix matrixX = null;

        // y must hold as many values as x, since it becomes an n-by-1 column for the solve.
        int n = x.length;
        // in case Vandermonde matrix does not have full rank, reduce degree until it does
        while (true) {

            // build Vandermonde matrix. If singular, then reduce degree until full rank.
            double[][] vandermonde = new double[n][this.degree+1];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j <= this.degree; j++) {
                    vandermonde[i][j] = Math.pow(x[i], j);
                }
            }
            if (vandermonde.length <= 0) {
                this.degree--;
                continue;
            }
            matrixX = new Matrix(vandermonde);

            // find least squares solution
            qr = new QRDecomposition(matrixX);
            // The degree only drops until the columns are independent. Three distinct x values
            // support at most degree 2, so a requested degree 3 falls to 2.
            if (qr.isFullRank()) break;

            // decrease degree and try again
            this.degree--;
        }

        // create matrix from vector
        Matrix matrixY = new Matrix(y, n);

        // linear regression coefficients
        beta = qr.solve(matrixY);

        // mean of y[] values
        double sum = 0.0;
        for (int i = 0; i < n; i++)
            sum += y[i];
        double mean = sum / n;

        // total variation to be accounted for
        for (int i = 0; i < n; i++) {
            double dev = y[i] - mean;
            sst += dev*dev;
        }

        // variation not accounted for
        Matrix residuals = matrixX.times(beta).minus(matrixY);
        // For a single column, norm2 is the Euclidean length, so squaring it gives the sum of
        // squared residuals.
        sse =residuals.norm2()*residuals.norm2();

    }

    // return value of beta(i)
    public double beta(int i) {
        // to make -0.0 print as 0.0
        if (Math.abs(beta.get(i, 0)) < 1E-30) return 1E-30;
        return beta.get(i, 0);
    }

    public int degree() { return degree; }

    /**
     * Share of variation explained: sse 2 and sst 8 give 0.75.
     */
    public double R2() {
        if (sst == 0.0) return 1.0;   // constant function
        return 1.0 - sse/sst;
    }

    public double predict(double x) {
        // horner's method
        double y = 0.0;
        // Evaluates b2*x^2 + b1*x + b0 as (b2*x + b1)*x + b0. Near-zero coefficients enter as
        // 1E-30 through beta().
        for (int j = degree; j >= 0; j--)
            y = beta(j) + (x * y);
        return y;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        int j = degree;

        // ignoring leading zero coefficients
        while (j >= 0 && Math.abs(beta(j)) < 1E-5) j--;

        // create remaining terms
        while (j >= 0) {
            // Negative coefficients appear here as "+ -" and are rewritten on return.
            if (j == 0) s.append(String.format("%.2f ", beta(j)));
            else if (j == 1) s.append(String.format("%.2f %s + ", beta(j), this.variableName));
            else             s.append(String.format("%.2f %s^%d + ", beta(j), this.variableName, j));
            j--;
        }
        s.append("  (R^2 = " + String.format("%.3f", R2()) + ")");

        // replace "+ -2n" with "- 2n"
        return s.toString().replace("+ -", "- ");
    }

    @Override
    public int compareTo(PolynomialRegression o) {

        int maxDegree = Math.max(this.degree(), o.degree());
        double maxError = 1E-5;

        // Compares lexicographically from the highest power, and a power a model lacks counts as
        // 0. 2n^2 against 3n + 5 gives +1, because 2 > 0 at power 2.
        for (int j = maxDegree; j >= 0; j--) {
            double coeff1 = this.degree() >= j ? this.beta(j) : 0.0;
            double coeff2 = o.degree() >= j ? o.beta(j) : 0.0;
            // Values under 1E-5, including the 1E-30 that beta() returns, compare as zero.
            coeff1 = Math.abs(coeff1) < maxError ? 0 : coeff1;
            coeff2 = Math.abs(coeff2) < maxError ? 0 : coeff2;
            if (coeff1 < coeff2) return -1;
            else if (coeff1 > coeff2) return +1;
        }
        return 0;
    }


    // test client
    public static void main(String[] args) {
        double[] mass = { 10.0, 20.0, 40.0, 80.0, 160.0, 200.0 };
        double[] kCalperHr = { 100.0, 350.0, 1500.0, 6700.0, 20160.0, 40000.0 };
        PolynomialRegression regression = new PolynomialRegression(mass, kCalperHr, 3);
        System.out.println(regression);
    }

}
