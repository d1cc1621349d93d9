import javax.microedition.lcdui.Graphics;

/**
 * A canvas that fits a 128 by 160 layout into the display, scaled to whole level elements and
 * centred.
 */
public class LineOutCanvas extends Canvas2D
{
   private int translateX;
   private int translateY;

   /**
   * Initializes the canvas graphics.
   */
   public void init()
   {
      super.init();
      
      // calculate screen width level elements
      int displayWidth = this.getWidth();
      int displayHeight = this.getHeight();
      // These are 16.16 scale factors of the display against 128 by 160.
      int factorW = (displayWidth << 16) / 128;
      int factorH = (displayHeight << 16) / 160;
      
      // fit the dimensions to whole level elements
      int elementWidth = (128 * factorW / 16) >> 16;  // note: first division!
      int elementHeight = (144 * factorH / 18) >> 16;
      int factor;
      // The smaller element size is used so that the grid fits in both directions. With 10, the
      // factor is 1.25 and the clip is 160 by 200 at 8, 4.
      if (elementWidth < elementHeight)
      {
         factor = (((elementWidth * 16)) << 16) / 128;
      }
      else
      {
         factor = (((elementHeight * 16)) << 16) / 128;
      }
      
      int clipWidth = (128 * factor) >> 16;  // note: first multiplication!
      int clipHeight = (160 * factor) >> 16;
      int clipX = (displayWidth - clipWidth) >> 1;
      int clipY = (displayHeight - clipHeight) >> 1;
      
      this.getGraphicsContext().setClip(clipX, clipY, clipWidth, clipHeight);
      this.translateX = clipX;
      this.translateY = clipY;
   }


   public int translateX()
   {
      return(translateX);
   }


   public int translateY()
   {
      return(translateY);
   }


   public void drawBlendEffect(Graphics graphics, int position, int speed)
   {
      final int width = graphics.getClipWidth();
      final int height = graphics.getClipHeight();
      final int size = Math.abs(speed);

      // number of stripes covering the clip area
      int numX = (width + size - 1) / size;

      // round up to an even number of stripes
      if ((numX % 2) == 1)
      {
         // With an even count, the left stripes take even slots and the right stripes odd slots,
         // so the two sides never overlap.
         ++numX;
      }

      // speed must not be zero. Each size step of position removes one pair of stripes. For
      // example, width 160, speed 10 and position 40 draw 6 pairs.
      int maxX = numX - (position / size);

      graphics.setColor(0, 0, 0);

      // draw a vertical blend effect from both sides
      for(int i = 0; i < maxX; i += 2)
      {
         // Stripes are placed from the stored translation, not from the clip of the graphics
         // passed in.
         graphics.fillRect(translateX + i * size, translateY, size, height);
         graphics.fillRect(translateX + (numX - i - 1) * size, translateY, size, height);
      }
   }
}
