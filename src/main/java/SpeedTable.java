public interface SpeedTable {
 /**
  * Five entries, so valid indices run from 0 to 4.
  */
 public static final int[] LEVEL_SPEEDS = new int[]{60, 54, 87, 120, 135};
}
