/**
 * Exposes one constant table of five row y-values to implementing classes.
 */
public interface BoardLayout {
 public static final int[] ROW_Y = new int[]{60, 54, 87, 120, 135};
}
