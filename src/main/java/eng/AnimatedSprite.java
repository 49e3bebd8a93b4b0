package eng;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帧动画精灵。从二进制资源文件加载帧、组件(Part)和动画序列(Sequence)数据，
 * 帧按矩形区域切割自多张图片，并处理旋转/镜像变换绘制。
 *
 * 数据布局如下:
 * frames: Frame count [[ image index | pixel offset u | pixel offset v | pixel width | pixel height ]*] <br>
 * parts: Part count [Part pointer | Part entry count]* [Part [ 8 header values ] [ Frame number | Transformation | px offset x | py offset y ]*]* <br>
 * sequences: Sequence count [Sequence pointer | Sequence length]* [ [ part index | duration in 100 ms ]* ]* <br>
 */
public class AnimatedSprite {
  private String[] imageNames;
  private Image[] images;
  private short[] frames;
  private short[] parts;
  private short[] sequences;

  public int frameIndex;
  public int sequenceIndex;

  public boolean visible = true;
  public boolean looping = true;
  public boolean finished;

  /** Holds elapsed animation time */
  private int elapsed;

  /**
   * Loads the animated sprite data and images from the data file located in the supplied path.
   * 
   * @param name The path to the data file.
   */
  public AnimatedSprite(String name) {

    try {
      load(name);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Images load even when load failed; in that case imageNames is null and loadImages throws,
    // which is only printed.
    try {
      loadImages();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void load(String name) throws IOException {

    // A cache hit shares arrays with the cached sprite, so per-instance state such as frameIndex
    // stays separate but data must not be mutated.
    AnimatedSprite cached = SpriteCache.get(name);

    if (cached != null) {
      this.imageNames = cached.imageNames;
      this.images = cached.images;
      this.frames = cached.frames;
      this.parts = cached.parts;
      this.sequences = cached.sequences;
      return;
    }

    InputStream is = AnimatedSprite.class.getResourceAsStream(name);
    DataInputStream dis = new DataInputStream(is);

    // two header bytes, unused
    dis.readByte();
    dis.readByte();

    short imageCount = dis.readShort();
    imageNames = new String[imageCount];
    images = new Image[imageCount];

    int i, j;

    for (i = 0; i < imageCount; ++i) {
      imageNames[i] = dis.readUTF();
    }

    short frameCount = dis.readShort();
    // Slot 0 holds the frame count; frame k's five values start at 1 + k * 5, e.g. frame 2 starts
    // at index 11.
    frames = new short[1 + frameCount * 5];
    frames[0] = frameCount;
    for (i = 0; i < frameCount * 5; ++i) {
      frames[i + 1] = dis.readShort();
    }

    short partCount = dis.readShort();
    int partTableSize = 1 + (partCount << 1); // start pointer + length for each Part
    short partMapSize = dis.readShort(); // size of the part data
    parts = new short[partTableSize + partMapSize];
    parts[0] = partCount;

    int ptr; // pointer to memory position in "parts" array
    // Part data begins after the count and one (pointer, entry count) pair per part, e.g. 3 parts
    // put it at index 7; file offsets are relative to this base.
    int basePtr = 1 + (partCount << 1);
    int entryCount;
    int moveCount;

    // copy the start pointers
    for (i = 0; i < partCount; ++i) {
      // Stored as absolute indices into parts so draw can index directly; the (short) cast means
      // parts arrays longer than 32767 entries wrap.
      parts[1 + (i << 1)] = (short) (basePtr + dis.readShort());
    }

    // copy the parts
    for (i = 0; i < partCount; ++i) {
      ptr = parts[1 + (i << 1)];

      // copy the 8 header values at the beginning of the part data
      moveCount = 8;

      for (j = 0; j < moveCount; ++j) {
        parts[ptr + j] = dis.readShort();
      }

      entryCount = dis.readShort();
      // keep track of the entry count of the part
      parts[1 + (i << 1) + 1] = (short) entryCount;
      ptr += moveCount; // part start pointer + header
      // copy the part entries, four values each
      for (j = 0; j < entryCount << 2; ++j) {
        parts[ptr + j] = dis.readShort();
      }
    }

    short sequenceCount = dis.readShort();
    int sequenceTableSize = 1 + (sequenceCount << 1); // start pointer + 1 animation length
    short sequenceMapSize = dis.readShort();

    sequences = new short[sequenceTableSize + sequenceMapSize];
    sequences[0] = sequenceCount;

    int sequenceLength;

    // copy the start pointers
    for (i = 0; i < sequenceCount; ++i) {
      // Sequence pointers are made absolute the same way as part pointers, offset by 1 + 2 *
      // sequenceCount.
      sequences[1 + (i << 1)] = (short) (1 + (sequenceCount << 1) + dis.readShort());
    }

    for (i = 0; i < sequenceCount; ++i) {
      ptr = sequences[1 + (i << 1)];
      sequenceLength = dis.readShort();
      sequences[1 + (i << 1) + 1] = (short) sequenceLength;

      // Each sequence step is two shorts: part index then duration, so length 4 reads 8 values.
      for (j = 0; j < sequenceLength << 1; ++j) {
        sequences[ptr + j] = dis.readShort();
      }
    }

    dis.close();
    is.close();

    // The cache keeps this instance; later sprites of the same name share its arrays and Image
    // objects rather than copies.
    SpriteCache.put(name, this);
  }

  private void loadImages() {
    for (int i = 0; i < imageNames.length; i++) {
      if (images[i] == null) {
        images[i] = SpriteCache.loadImage(imageNames[i]);
      }
    }
  }

  public final int getFrameCount() {
    // Reads the length slot of the current sequence's (pointer, length) pair.
    return sequences[(sequenceIndex << 1) + 2];
  }

  /**
   * Updates the animation frame based on the elapsed time. Frame durations are stored in units of 100 ms.
   * 
   * @param deltaTime Time in milliseconds to use for the update.
   * 
   * @return True if frame updated. False otherwise.
   */
  public final boolean advance(long deltaTime) {

    elapsed += deltaTime;

    int ptr = sequences[1 + (sequenceIndex << 1)];
    // Durations are in 100 ms units, e.g. a stored 3 means 300 ms; a 0 duration advances on every
    // call.
    int dur = 100 * sequences[ptr + (frameIndex << 1) + 1]; // animation frame duration

    // At most one frame advances per call, so a large deltaTime leaves surplus in elapsed that is
    // consumed by later calls.
    if (elapsed >= dur) {
      // animation moves to the next frame
      ++frameIndex;
      if (frameIndex >= getFrameCount()) {
        if (!looping) {
          // stay on the last frame of the animation
          frameIndex = getFrameCount() - 1;
          finished = true;
        } else {
          frameIndex = 0;
        }
      }
      elapsed -= dur;
      return true;
    }
    return false;
  }

  /**
   * Draws the animation frame on the given graphics context.
   * 
   * @param g The graphics context.
   * @param px X coordinate for placing the animation on the screen.
   * @param py Y coordinate for placing the animation on the screen.
   */
  public final void draw(Graphics g, int px, int py) {

    if (!visible) {
      return;
    }

    // cache the old clip
    int oldClipLeft = g.getClipX();
    int oldClipTop = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();

    int ptr = sequences[(sequenceIndex << 1) + 1];
    // Sequence steps are two shorts, so frame n's part index is at ptr + 2n.
    int partIndex = sequences[ptr + (frameIndex << 1)]; // part index of the current frame
    int partEntryCount = parts[(partIndex << 1) + 2]; // part entry count
    // Part entries start after the 8 header values and are 4 shorts each: frame, flags, x offset,
    // y offset.
    int entry = parts[(partIndex << 1) + 1] + 8; // the part start pointer plus the 8 header values
    int fx, fy, fw, fh, imageId, typ;

    for (int i = 0; i < partEntryCount; ++i) {
      int frameId = parts[entry];

      // position of the part relative to the sprite position
      int x = parts[entry + 2] + px;
      int y = parts[entry + 3] + py;

      // flip/rotation flags of the part
      typ = parts[entry + 1];

      int dataStart = 1 + frameId * 5;
      fx = frames[dataStart + 1];
      fy = frames[dataStart + 2];
      fw = frames[dataStart + 3];
      fh = frames[dataStart + 4];
      imageId = frames[dataStart];

      // move the position so that a flipped or rotated part keeps its place
      if ((typ & 4) != 0) {
        if ((typ & 1) != 0) {
          if ((typ & 2) != 0) {
            y -= fw;
          }
        } else if ((typ & 2) != 0) {
          y -= fw;
          x -= fh;
        } else {
          x -= fh;
        }
      } else {
        if ((typ & 1) != 0) {
          x -= fw;
        }
        if ((typ & 2) != 0) {
          y -= fh;
        }
      }

      // map the part flags to a Sprite style transform (0..7)
      int transform = 0;
      // Flags 1 and 2 are horizontal and vertical flips, 4 is rotation; combinations map to the
      // Sprite transform numbers in the comments.
      switch (typ) {
      case 1:
        transform = 2; // TRANS_MIRROR
        break;
      case 2:
        transform = 1; // TRANS_MIRROR_ROT180
        break;
      case 3:
        transform = 3; // TRANS_ROT180
        break;
      case 4:
        transform = 5; // TRANS_ROT90
        break;
      case 5:
        transform = 4; // TRANS_MIRROR_ROT270
        break;
      case 6:
        transform = 7; // TRANS_MIRROR_ROT90
        break;
      case 7:
        transform = 6; // TRANS_ROT270
        break;
      default:
        break;
      }

      // skip parts outside of the clip; a rotated part's box is fh wide and fw high
      int bw = (typ & 4) != 0 ? fh : fw, bh = (typ & 4) != 0 ? fw : fh;
      if (oldClipTop + oldClipHeight < y || oldClipTop > y + bh || oldClipLeft + oldClipWidth < x || oldClipLeft > x + bw) {
        entry += 4;
        continue;
      }

      Image img = images[imageId];
      final int anchor = Graphics.TOP | Graphics.LEFT;

      if ((g == null) || (img == null)) {
        throw new NullPointerException();
      }
      if ((transform < 0) || (transform > 7)) {
        throw new IllegalArgumentException();
      }
      // The frame rectangle must lie inside its source image, otherwise drawing throws.
      if ((fw < 0) || (fh < 0) || (fx < 0) || (fy < 0) || (fx + fw > img.getWidth()) || (fy + fh > img.getHeight())) {
        throw new IllegalArgumentException();
      }

      // cache the old clip
      int partClipLeft = g.getClipX();
      int partClipTop = g.getClipY();
      int partClipWidth = g.getClipWidth();
      int partClipHeight = g.getClipHeight();

      // Anchor is fixed at TOP | LEFT, so none of these anchor adjustments change x or y here;
      // only the clipRect size matters.
      if (0 != (transform & 4)) {
        // width and height are swapped by the rotation
        if (anchor != 0) {
          if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fw;
          }
          if ((anchor & Graphics.RIGHT) != 0) {
            x -= fh;
          }
          if ((anchor & Graphics.HCENTER) != 0) {
            x -= fh / 2;
          }
          if ((anchor & Graphics.VCENTER) != 0) {
            y -= fw / 2;
          }
        }
        // The clip is intersected with the frame's on-screen box so only that region of the whole
        // image shows through.
        g.clipRect(x, y, fh, fw);
      } else {
        if (anchor != 0) {
          if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fh;
          }
          if ((anchor & Graphics.RIGHT) != 0) {
            x -= fw;
          }
          if ((anchor & Graphics.HCENTER) != 0) {
            x -= fw / 2;
          }
          if ((anchor & Graphics.VCENTER) != 0) {
            y -= fh / 2;
          }
        }
        g.clipRect(x, y, fw, fh);
      }

      DirectGraphics dg;
      int dgTransform = 0;
      int oriTileX = 0;
      int oriTileY = 0;

      switch (transform) {
      case 0:
        // Untransformed frames draw the full image offset by the frame's origin, relying on the
        // clip to show only the frame.
        g.drawImage(img, x - fx, y - fy, 0);
        g.setClip(partClipLeft, partClipTop, partClipWidth, partClipHeight);
        entry += 4;
        continue;
      case 1:
        dgTransform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_180;
        oriTileX = fx;
        // With DirectGraphics the whole image is transformed, so the frame's origin is recomputed
        // in the transformed image's coordinates.
        oriTileY = img.getHeight() - (fy + fh);
        break;
      case 2:
        dgTransform = DirectGraphics.FLIP_HORIZONTAL;
        oriTileX = img.getWidth() - (fx + fw);
        oriTileY = fy;
        break;
      case 3:
        dgTransform = DirectGraphics.ROTATE_180;
        oriTileX = img.getWidth() - (fx + fw);
        oriTileY = img.getHeight() - (fy + fh);
        break;
      case 4:
        dgTransform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270;
        oriTileX = fy;
        oriTileY = fx;
        break;
      case 5:
        dgTransform = DirectGraphics.ROTATE_270;
        oriTileX = img.getHeight() - (fy + fh);
        oriTileY = fx;
        break;
      case 6:
        dgTransform = DirectGraphics.ROTATE_90;
        oriTileX = fy;
        oriTileY = img.getWidth() - (fx + fw);
        break;
      case 7:
        dgTransform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
        oriTileX = img.getHeight() - (fy + fh);
        oriTileY = img.getWidth() - (fx + fw);
        break;
      default:
        break;
      }

      dg = DirectUtils.getDirectGraphics(g);
      dg.drawImage(img, x - oriTileX, y - oriTileY, 0, dgTransform);

      // Restoring the clip per part keeps one part's clip from narrowing the next.
      g.setClip(partClipLeft, partClipTop, partClipWidth, partClipHeight);
      entry += 4;

    }
  }

  /**
   * Attempts to change the animation sequence to the given index.
   * 
   * @param seq New animation sequence index.
   * 
   * @throws IndexOutOfBoundsException
   */
  public final void setSequence(int seq) {
    if (seq == sequenceIndex) {
      return;
    }
    if (seq < 0 || seq >= sequences[0]) {
      throw new IndexOutOfBoundsException();
    } else {
      sequenceIndex = seq;
      // Changing sequence restarts at frame 0; elapsed is kept.
      frameIndex = 0;
      finished = false;
    }
  }
}
