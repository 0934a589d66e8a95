package com.dalvato.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.AllClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;


/**
 * Image helper, to create mirrored images or recreate image manipulated with a mask.
 * 
 */
public class ImageTools
{
    public static final int MASK_ROUND_RECT = 0;
    public static final int MASK_CIRCLE = 1;

    /**
     * Copied from AppConfig when the class is initialised. Any value other than MASK_CIRCLE
     * selects the rounded rectangle.
     */
    private static int MASK_TYPE = AppConfig.MASK_TYPE;

    /**
     * Cached masks, built on first use by the createMaskBitmap50/60/128 methods and reused by
     * every later call.
     */
    private static Bitmap BITMAP_MASK_50;
    private static Bitmap BITMAP_MASK_60;
    private static Bitmap BITMAP_MASK_128;


    /**
     * Create the mirrored reflection of an image.
     * 
     * @param a_Bitmap source.
     * @return the source with its mirrored reflection below it, the reflection being gradually
     *         transparent.
     */
    public static Bitmap rotateImage(final Bitmap a_Bitmap)
    {
        if (a_Bitmap == null)
        {
            return null;
        }

        // The reflection covers the bottom third of the source: a 90-pixel-tall image gives a
        // 30-row mirror. Sources under 3 pixels tall give 0 rows, which Bitmap.createBitmap
        // rejects.
        int l_Height = a_Bitmap.getHeight() / 3;
        Matrix a_Matrix = new Matrix();
        // flip image over default Y
        a_Matrix.preScale(-1, 1);
        // Mirroring horizontally and then turning by 180 degrees amounts to a vertical flip, so
        // the bottom row of the source becomes the top row of the reflection.
        a_Matrix.postRotate(180);
        // Only the bottom strip is cut out and transformed; the rest of the source is not copied
        // into the mirror.
        Bitmap l_Mirror = Bitmap.createBitmap(a_Bitmap, 0, a_Bitmap.getHeight() - l_Height, a_Bitmap.getWidth(),
                l_Height, a_Matrix, false);

        // create the final bitmap, 1/3 taller than the source
        Bitmap l_Final = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight() + l_Height + 1,
                Bitmap.Config.ARGB_4444);
        int l_Width = l_Mirror.getWidth();
        // Take the size from the transformed bitmap, since the pixel buffer and the row counter
        // below must match it exactly.
        l_Height = l_Mirror.getHeight();
        int[] l_Pixels = new int[l_Width * l_Height];
        // read all pixels
        l_Mirror.getPixels(l_Pixels, 0, l_Width, 0, 0, l_Width, l_Height);
        int l_Alpha = 200;
        float l_Factor = (float) l_Alpha / l_Height;
        // The alpha drops by a whole-number step per row. For 30 rows, 200 / 30 = 6.67 truncates
        // to 6, so the last row ends at 200 - 29 * 6 = 26. Mirrors taller than 200 rows get a step
        // of 0 and keep alpha 200 throughout.
        int l_AlphaReduction = (int) l_Factor;
        int l_Column = 0;

        // Pixels are walked row by row. l_Column tracks the position in the row, so the alpha
        // drops once per row and the first row keeps the starting value.
        for (int i = 0; i < l_Pixels.length; i++)
        {
            if (l_Column == l_Width)
            {
                // reset next line
                l_Column = 0;
                // we change the alpha level
                l_Alpha -= l_AlphaReduction;
            }
            // only change the pixel if it is no fully transparent
            if ((l_Pixels[i] & 0xFF000000) != 0)
            {
                // Keep the RGB bits and replace only the alpha byte. Masking after the shift keeps
                // the value within the top byte.
                l_Pixels[i] = (l_Pixels[i] & 0x00FFFFFF) | ((l_Alpha << 24) & 0xFF000000);
            }
            l_Column++;
        }
        // The faded pixels go into a new ARGB_4444 bitmap, so alpha is stored with 4 bits per
        // channel, like the final image.
        l_Mirror = Bitmap.createBitmap(l_Pixels, l_Width, l_Height, Bitmap.Config.ARGB_4444);
        // Drop the array reference before drawing so the pixel copy can be collected early.
        l_Pixels = null;

        // copy mirror and image in final
        Canvas lCanvas = new Canvas(l_Final);
        lCanvas.drawBitmap(a_Bitmap, 0, 0, null);
        // The reflection starts one row below the source. This leaves a one-pixel gap, which the
        // +1 in the final height accounts for.
        lCanvas.drawBitmap(l_Mirror, 0, a_Bitmap.getHeight() + 1, null);

        return l_Final;
    }


    /**
     * Create a rounded rectangle bitmap of this bitmap with the same dimensions.
     * 
     * @param a_Bitmap source
     * @param a_Round radius of the corner, circular is a_Round = (bitmap height /2)
     * @return rounded rectangle image.
     */
    public static Bitmap createRoundRecBitmap(final Bitmap a_Bitmap, final int a_Round)
    {
        Bitmap l_Bitmap = null;
        RectF l_RectF = null;

        // A null source yields null.
        if (a_Bitmap != null)
        {
            Paint l_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // create a bitmap containing alpha value
            Bitmap l_Alpha = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // result will be this bitmap
            l_Bitmap = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas l_Canvas = new Canvas(l_Bitmap);
            Canvas l_AlphaCanvas = new Canvas(l_Alpha);

            l_RectF = new RectF(0, 0, a_Bitmap.getWidth(), a_Bitmap.getHeight());
            l_Paint.setStyle(Paint.Style.FILL);
            // draw photo
            l_Canvas.drawBitmap(a_Bitmap, 0, 0, l_Paint);

            // opaque black: the image will only remain where the mask is drawn
            l_Paint.setColor(0xFF000000);
            // draw alpha
            l_AlphaCanvas.drawRoundRect(l_RectF, a_Round, a_Round, l_Paint);
            // draw in PorterDuff.Mode.DST_IN mode the image on the mask
            l_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // The photo must already be on the canvas. DST_IN keeps destination pixels only where
            // the source (the mask) has alpha, so the corners outside the rounded rectangle become
            // transparent.
            l_Canvas.drawBitmap(l_Alpha, 0, 0, l_Paint);
        }
        return l_Bitmap;
    }


    /**
     * Create an ARGB_8888 mask to apply a rounded rect (radius = a_Round) to an image.
     * a_Round = a_Width/2 => circular
     * a_Round = 0 => no effect
     * 
     * @param a_Width width of the mask and final image
     * @param a_Round rounded radius if a_Round = a_Witdth / 2 => circle
     * @return mask bitmap to be applied on an image.
     */
    public static Bitmap createRoundRecMask(final int a_Width, final int a_Round)
    {
        Paint l_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The mask is always square, a_Width on each side. Only its alpha matters under DST_IN,
        // and a_Round of 0 gives a fully opaque square that masks nothing.
        RectF l_RectF = new RectF(0, 0, a_Width, a_Width);
        Bitmap l_Alpha = Bitmap.createBitmap(a_Width, a_Width, Bitmap.Config.ARGB_8888);

        Canvas l_AlphaCanvas = new Canvas(l_Alpha);

        l_Paint.setStyle(Paint.Style.FILL);
        l_Paint.setColor(0xFF000000);
        // draw alpha
        l_AlphaCanvas.drawRoundRect(l_RectF, a_Round, a_Round, l_Paint);

        return l_Alpha;
    }


    /**
     * Create an ARGB_8888 mask to apply a circular shape to an image.
     * 
     * @param a_Diameter diameter.
     * @return mask bitmap to be applied on an image.
     */
    public static Bitmap createCircleMask(final int a_Diameter)
    {
        Paint l_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Integer division: a diameter of 53 gives radius 26, so the circle centred at (26, 26)
        // leaves the last row and column transparent.
        final int l_Radius = a_Diameter / 2;
        Bitmap l_Alpha = Bitmap.createBitmap(a_Diameter, a_Diameter, Bitmap.Config.ARGB_8888);

        Canvas l_AlphaCanvas = new Canvas(l_Alpha);

        l_Paint.setStyle(Paint.Style.FILL);
        l_Paint.setColor(0xFF000000);
        // draw alpha
        l_AlphaCanvas.drawCircle(l_Radius, l_Radius, l_Radius, l_Paint);

        return l_Alpha;
    }


    /**
     * Create static image mask to be reused.
     * (52x52 pixels)
     */
    public static void createBitmapMask50()
    {
        if (MASK_TYPE == MASK_CIRCLE)
        {
            // The mask is 52 pixels wide, which createMaskBitmap50 relies on when it resizes
            // sources to 52x52.
            BITMAP_MASK_50 = ImageTools.createCircleMask(52);
        }
        else
        {
            BITMAP_MASK_50 = ImageTools.createRoundRecMask(52, 4);
        }
    }


    /**
     * Create static image mask to be reused.
     * (60x60 pixels)
     */
    public static void createBitmapMask60()
    {
        if (MASK_TYPE == MASK_CIRCLE)
        {
            BITMAP_MASK_60 = ImageTools.createCircleMask(60);
        }
        else
        {
            BITMAP_MASK_60 = ImageTools.createRoundRecMask(60, 4);
        }
    }


    /**
     * Create static image mask to be reused.
     * (128x128 pixels)
     */
    public static void createBitmapMask128()
    {
        if (MASK_TYPE == MASK_CIRCLE)
        {
            BITMAP_MASK_128 = ImageTools.createCircleMask(128);
        }
        else
        {
            BITMAP_MASK_128 = ImageTools.createRoundRecMask(128, 6);
        }
    }


    /**
     * Apply the a mask to an image, final image is in ARGB_8888.
     * 
     * @param a_Bmp source.
     * @param a_Mask mask.
     * @return source pixel masked by the mask.
     */
    public static Bitmap createMaskBitmap(final Bitmap a_Bmp, final Bitmap a_Mask)
    {
        Bitmap l_Bitmap = null;
        Bitmap l_Bmp = a_Bmp;
        Canvas l_Canvas = null;
        Paint l_Paint = null;

        if ((l_Bmp == null) || (a_Mask == null))
        {
            return null;
        }

        // resize image with the same size as mask
        if ((l_Bmp.getWidth() != a_Mask.getWidth()) || (l_Bmp.getHeight() != a_Mask.getHeight()))
        {
            // Scaling to the mask's exact width and height ignores the aspect ratio, so a
            // non-square source is stretched. Filtering is off.
            l_Bmp = Bitmap.createScaledBitmap(l_Bmp, a_Mask.getWidth(), a_Mask.getHeight(), false);
        }

        l_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // create a new bitmap
        l_Bitmap = Bitmap.createBitmap(l_Bmp.getWidth(), l_Bmp.getHeight(), Bitmap.Config.ARGB_8888);
        l_Canvas = new Canvas(l_Bitmap);

        l_Paint.setStyle(Paint.Style.FILL);
        // draw photo
        l_Canvas.drawBitmap(l_Bmp, 0, 0, l_Paint);

        // image will only apear where mask is present
        // draw mask
        l_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Drawn after the photo so that DST_IN keeps the photo only where the mask is opaque. The
        // result always has the mask's dimensions.
        l_Canvas.drawBitmap(a_Mask, 0, 0, l_Paint);

        return l_Bitmap;
    }


    /**
     * Apply the static mask to an image resized to 52x52.
     * 
     * @param a_Bmp source.
     * @return source pixel masked by the mask.
     */
    public static Bitmap createMaskBitmap50(final Bitmap a_Bmp)
    {
        Bitmap l_Bitmap = null;
        Bitmap l_Bmp = a_Bmp;
        Canvas l_Canvas = null;
        Paint l_Paint = null;

        if (l_Bmp == null)
        {
            return null;
        }

        // create mask if needed
        if (BITMAP_MASK_50 == null)
        {
            // Built once here. Later calls reuse the same mask.
            createBitmapMask50();
        }

        // resize image with the same size as mask
        if ((l_Bmp.getWidth() != 52) || (l_Bmp.getHeight() != 52))
        {
            // Must stay equal to the mask size from createBitmapMask50, because the mask is drawn
            // at the origin without scaling.
            l_Bmp = Bitmap.createScaledBitmap(l_Bmp, 52, 52, false);
        }

        l_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // create a new bitmap
        l_Bitmap = Bitmap.createBitmap(l_Bmp.getWidth(), l_Bmp.getHeight(), Bitmap.Config.ARGB_8888);
        l_Canvas = new Canvas(l_Bitmap);

        l_Paint.setStyle(Paint.Style.FILL);
        // draw photo
        l_Canvas.drawBitmap(l_Bmp, 0, 0, l_Paint);

        // image will only apear where mask is present
        // draw mask
        l_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        l_Canvas.drawBitmap(BITMAP_MASK_50, 0, 0, l_Paint);

        return l_Bitmap;
    }


    /**
     * Apply the static mask to an image resized to 60x60.
     * 
     * @param a_Bmp source.
     * @return source pixel masked by the mask.
     */
    public static Bitmap createMaskBitmap60(final Bitmap a_Bmp)
    {
        Bitmap l_Bitmap = null;
        Bitmap l_Bmp = a_Bmp;
        Canvas l_Canvas = null;
        Paint l_Paint = null;

        if (l_Bmp == null)
        {
            return null;
        }

        // create mask if needed
        if (BITMAP_MASK_60 == null)
        {
            createBitmapMask60();
        }

        // resize image with the same size as mask
        if ((l_Bmp.getWidth() != 60) || (l_Bmp.getHeight() != 60))
        {
            // Must stay equal to the 60-pixel mask from createBitmapMask60.
            l_Bmp = Bitmap.createScaledBitmap(l_Bmp, 60, 60, false);
        }

        l_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // create a new bitmap
        l_Bitmap = Bitmap.createBitmap(l_Bmp.getWidth(), l_Bmp.getHeight(), Bitmap.Config.ARGB_8888);
        l_Canvas = new Canvas(l_Bitmap);

        l_Paint.setStyle(Paint.Style.FILL);
        // draw photo
        l_Canvas.drawBitmap(l_Bmp, 0, 0, l_Paint);

        // image will only apear where mask is present
        // draw mask
        l_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        l_Canvas.drawBitmap(BITMAP_MASK_60, 0, 0, l_Paint);

        return l_Bitmap;
    }


    /**
     * Apply the static mask to an image resized to 128x128.
     * 
     * @param a_Bmp source.
     * @return source pixel masked by the mask.
     */
    public static Bitmap createMaskBitmap128(final Bitmap a_Bmp)
    {
        Bitmap l_Bitmap = null;
        Bitmap l_Bmp = a_Bmp;
        Canvas l_Canvas = null;
        Paint l_Paint = null;

        if (l_Bmp == null)
        {
            return null;
        }

        // create mask if needed
        if (BITMAP_MASK_128 == null)
        {
            createBitmapMask128();
        }

        // resize image with the same size as mask
        if ((l_Bmp.getWidth() != 128) || (l_Bmp.getHeight() != 128))
        {
            // Must stay equal to the 128-pixel mask from createBitmapMask128.
            l_Bmp = Bitmap.createScaledBitmap(l_Bmp, 128, 128, false);
        }

        l_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // create a new bitmap
        l_Bitmap = Bitmap.createBitmap(l_Bmp.getWidth(), l_Bmp.getHeight(), Bitmap.Config.ARGB_8888);
        l_Canvas = new Canvas(l_Bitmap);

        l_Paint.setStyle(Paint.Style.FILL);
        // draw photo
        l_Canvas.drawBitmap(l_Bmp, 0, 0, l_Paint);

        // image will only apear where mask is present
        // draw mask
        l_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        l_Canvas.drawBitmap(BITMAP_MASK_128, 0, 0, l_Paint);

        return l_Bitmap;
    }


    /**
     * Copy an inputstream to outputstream.
     * 
     * @param a_InputStream source
     * @param a_Output destination
     * @param a_Size buffer size
     * @return total copied bytes
     * @throws IOException transfert failed.
     */
    public static long copyInputToOutput(final InputStream a_InputStream, final OutputStream a_Output, final int a_Size)
            throws IOException
    {
        // a_Size must be at least 1. With an empty buffer, read returns 0 and end of stream is
        // never reached.
        byte[] l_Buffer = new byte[a_Size];
        long l_Size = 0;

        while (true)
        {
            int lBytesInBuffer = 0;
            int lReadCount = 0;
            do
            {
                // The buffer is filled completely before writing. The inner loop stops early only
                // when read returns -1, so a partly filled buffer occurs only at end of stream.
                lReadCount = a_InputStream.read(l_Buffer, lBytesInBuffer, l_Buffer.length - lBytesInBuffer);
                if (lReadCount > 0)
                {
                    lBytesInBuffer += lReadCount;
                }
            }
            while ((lReadCount >= 0) && (lBytesInBuffer < l_Buffer.length));

            if (lBytesInBuffer > 0)
            {
                if (lBytesInBuffer < l_Buffer.length)
                {
                    // Write only the bytes actually read. l_Buffer is not used again after this,
                    // because this branch runs only at end of stream, just before the loop exits.
                    byte[] lTemp = new byte[lBytesInBuffer];
                    System.arraycopy(l_Buffer, 0, lTemp, 0, lBytesInBuffer);
                    l_Buffer = lTemp;
                }

                // With a 1000-byte buffer and 2500 bytes of input, two full writes and one
                // 500-byte write add up to 2500.
                l_Size += l_Buffer.length;
                // write the entries
                a_Output.write(l_Buffer);
            }
            if (lReadCount < 0)
            {
                // end of stream
                break;
            }
        }

        // Neither stream is closed or flushed here; that is left to the caller.
        return l_Size;
    }


    /**
     * Load bytes from an url.
     * 
     * @param a_Url source
     * @return raw datas, null on failure
     */
    public static byte[] loadPhoto(final String a_Url)
    {
        byte[] lPhotoData = null;
        ByteArrayOutputStream lOut = new ByteArrayOutputStream(2000);
        HttpClient lClient = null;
        HttpGet lGet = null;
        HttpResponse lResponse = null;
        HttpEntity lEntity = null;
        InputStream l_Stream = null;

        // A null or empty URL returns null without any network access.
        if ((a_Url != null) && (a_Url.length() != 0))
        {
            try
            {
                lClient = new DefaultHttpClient();
                lGet = new HttpGet(a_Url);
                // Socket read timeout of 60000 ms: the request fails after 60 seconds without
                // data.
                lGet.getParams().setParameter(AllClientPNames.SO_TIMEOUT, new Integer(60000));

                lResponse = lClient.execute(lGet);
                int lStatus = lResponse.getStatusLine().getStatusCode();
                if ((lStatus < 200) || (lStatus >= 300))
                {
                    throw new IOException("HTTP status " + lStatus);
                }
                lEntity = lResponse.getEntity(); // get entity
                l_Stream = lEntity.getContent();
                if (l_Stream == null)
                {
                    throw new IOException("Server closed connection");
                }
                // The whole response body is read into memory through a 1000-byte buffer.
                copyInputToOutput(l_Stream, lOut, 1000);
                l_Stream.close();

                lPhotoData = lOut.toByteArray();
            }
            catch (Exception e)
            {
                // Any failure, including a response without an entity, is only logged and leaves
                // the result null.
                Log.d("send image", "erreur", e);
            }
            finally
            {
                if (l_Stream != null)
                {
                    try
                    {
                        l_Stream.close();
                    }
                    catch (IOException e)
                    {
                        Log.d("send image", "erreur", e);
                    }
                }
                if (lClient != null)
                {
                    lClient.getConnectionManager().shutdown();
                }
            }
        }

        return lPhotoData;
    }

}
