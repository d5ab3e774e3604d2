/*
 * Image media that carries only the mime, url and refid inherited from ShowMedia.
 */
package im.momo.show.interfaces.types;

public class MediaImage extends ShowMedia {
}
