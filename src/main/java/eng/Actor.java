/*
 * Holds a position and size; setPos changes only the position.
 */
package eng;

/**
 * 有位置和大小的对象
 */
public class Actor {

  public int x, y, width, height;

  public final void setPos(int x, int y) {
    this.x = x;
    this.y = y;
  }
}
