// A plain stand-in for the phone's PDF renderer (android.graphics.pdf.PdfDocument), which has no
// native backend under Robolectric ("document is closed!" on startPage). Pages get a Canvas of the
// page size (backed by a Bitmap) that also records drawText(String, x, y, Paint); writeTo writes a
// PDF 1.4 file with one page of the page size per finished page, holding the recorded text as
// Helvetica (WinAnsi) in the paint's size and colour at the same positions. Other drawing is not
// carried into the file. The checks and messages (closed document, unfinished page, invalid page)
// are the platform's.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  @RealObject PdfDocument document;
  private boolean closed;
  private PdfDocument.Page current;
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
  private final List<List<Text>> texts = new ArrayList<>();

  record Text(String text, float x, float y, float size, int color) {}

  /** The page canvas: a Canvas of the page size that keeps the text drawn on it. */
  static final class PageCanvas extends Canvas {
    final List<Text> texts = new ArrayList<>();
    PageCanvas(int width, int height) { super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)); }
    @Override public void drawText(String text, float x, float y, Paint paint) {
      texts.add(new Text(text, x, y, paint.getTextSize(), paint.getColor()));
      super.drawText(text, x, y, paint);
    }
  }

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
    throwIfClosed(); throwIfCurrentPageNotFinished();
    if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
    PageCanvas canvas = new PageCanvas(pageInfo.getPageWidth(), pageInfo.getPageHeight());
    current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    return current;
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    throwIfClosed();
    if (page == null) throw new IllegalArgumentException("page cannot be null");
    if (page != current) throw new IllegalStateException("invalid page");
    if (page.getCanvas() == null) throw new IllegalStateException("page already finished");
    PageCanvas canvas = (PageCanvas) page.getCanvas();
    pages.add(page.getInfo()); texts.add(canvas.texts); current = null;
    ReflectionHelpers.callInstanceMethod(page, "finish"); // releases the canvas, as the platform does
  }

  @Implementation
  protected List<PdfDocument.PageInfo> getPages() { return Collections.unmodifiableList(pages); }

  @Implementation
  protected void close() {
    throwIfCurrentPageNotFinished();
    if (!closed) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(document, "mCloseGuard"), "close");
    closed = true;
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    throwIfClosed(); throwIfCurrentPageNotFinished();
    if (out == null) throw new IllegalArgumentException("out cannot be null!");
    // Objects: 1 catalog, 2 page tree, 3 font, then per page its page object and content stream.
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<>();
    ascii(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) kids.append(i == 0 ? "" : " ").append(4 + 2 * i).append(" 0 R");
    object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
    object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
    object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
    for (int i = 0; i < pages.size(); i++) {
      PdfDocument.PageInfo info = pages.get(i);
      int height = info.getPageHeight();
      object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " " + height
          + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
      StringBuilder content = new StringBuilder();
      for (Text text : texts.get(i)) {
        int c = text.color();
        content.append(String.format(Locale.ROOT, "BT /F1 %.2f Tf %.3f %.3f %.3f rg 1 0 0 1 %.2f %.2f Tm (",
            text.size(), ((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f, text.x(), height - text.y()));
        for (byte b : text.text().getBytes(Charset.forName("windows-1252"))) {
          int v = b & 0xff;
          if (v == '(' || v == ')' || v == '\\') content.append('\\').append((char) v);
          else if (v < 32 || v > 126) content.append(String.format(Locale.ROOT, "\\%03o", v));
          else content.append((char) v);
        }
        content.append(") Tj ET\n");
      }
      object(pdf, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
    }
    int xref = pdf.size();
    StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
    table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    ascii(pdf, table.toString());
    pdf.writeTo(out);
  }

  private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
    offsets.add(pdf.size());
    ascii(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
  }

  private static void ascii(ByteArrayOutputStream pdf, String text) { pdf.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1)); }

  private void throwIfClosed() { if (closed) throw new IllegalStateException("document is closed!"); }

  private void throwIfCurrentPageNotFinished() { if (current != null) throw new IllegalStateException("Current page not finished!"); }
}
