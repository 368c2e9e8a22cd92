package ice.util;

/**
 * Numeric helpers.
 */
public class Math {

    /**
     * Rounds a value half up to a number of decimals, e.g. round(0.6666, 1) = 0.7.
     * @param value the value.
     * @param decimals the number of decimals kept.
     * @return the rounded value.
     */
    public static double round(double value, int decimals) {
        return new java.math.BigDecimal(Double.toString(value))
                .setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
