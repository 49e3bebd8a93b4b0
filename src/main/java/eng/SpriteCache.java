/*
 * Caches sprites and images by name in static tables; sprites enter only through put, images load
 * on first request.
 */
package eng;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 精灵数据与图片的缓存，同名的只加载一次
 */
public class SpriteCache {

  private static Hashtable sprites = new Hashtable();
  private static Hashtable images = new Hashtable();

  public static AnimatedSprite get(String name) {
    return (AnimatedSprite) sprites.get(name);
  }

  public static void put(String name, AnimatedSprite sprite) {
    sprites.put(name, sprite);
  }

  public static Image loadImage(String name) {
    Image img = (Image) images.get(name);
    if (img == null) {
      img = ImageLoader.load(name);
      images.put(name, img);
    }
    return img;
  }
}
