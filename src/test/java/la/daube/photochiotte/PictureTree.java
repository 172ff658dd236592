/*
 * Writes six 64 x 48 black pictures under root, at its top, one and two folders down and in a
 * folder whose name has a space. It also adds an empty folder and a non-picture file, then returns
 * root.
 */
package la.daube.photochiotte;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/** A folder tree with pictures at several levels, for the tests. */
final class PictureTree {
  static final String[] PICTURES = {"r1.png", "a/a1.png", "a/a2.png", "a/b/b1.png", "a b/s1.png", "c/c1.jpg"};

  static File make(File root) throws IOException {
    for (String picture : PICTURES) {
      File file = new File(root, picture);
      file.getParentFile().mkdirs();
      // The format follows the extension, so only c/c1.jpg is written as JPEG.
      ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), picture.endsWith("png") ? "png" : "jpg", file);
    }
    new File(root, "empty").mkdirs();
    new File(root, "a/notes.txt").createNewFile();
    return root;
  }
}
