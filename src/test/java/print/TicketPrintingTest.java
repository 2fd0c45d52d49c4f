/*
 * JUnit 4 checks of TicketPrinting, from PDF merging up to a full print run. Test PDFs are built
 * in memory with PDFBox, as pages of 200 x 400 points, and written into a temporary folder.
 * Printed output is read as PostScript text, and pages are counted by their page markers. One test
 * prints through main to a local socket acting as the printer, and another prints to an in-memory
 * PostScript stream service. The rest check argument errors and merge rules, capturing main's
 * console output with CommonsTest.stdout.
 */
package print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TicketPrintingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The bytes come from TicketPrinting.getPdfBytes before try-with-resources closes the
     * document.
     */
    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage(new PDRectangle(200, 400)));
            }
            return TicketPrinting.getPdfBytes(doc);
        }
    }

    private String pdfFile(String name, int pages) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), pdf(pages));
        return file.getPath();
    }

    private static int pageCount(String postScript) {
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of page markers; for example, "x\n%%Page: 1\ny" splits into 2 pieces, which gives
        // 1 page.
        return postScript.split("\n%%Page: ", -1).length - 1;
    }

    private static String mainOutput(String... args) {
        return CommonsTest.stdout(() -> TicketPrinting.main(args));
    }

    /** Needs the CUPS queue DATAMAX-E4205 of stubs/printer.sh; this test is the printer on its port. */
    @Test
    public void mainPrintsTicketThroughCups() throws Exception {
        String ticket = pdfFile("ticket.pdf", 1);
        // The socket is bound to loopback port 9100 with a backlog of 1 before main runs, so the
        // incoming job connection waits in the queue until accept is called.
        try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(60000);
            TicketPrinting.main(new String[]{"-P", "datamax", "-f", ticket});
            try (Socket job = printer.accept(); InputStream in = job.getInputStream()) {
                job.setSoTimeout(30000);
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop reads until the sender closes the connection and read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    received.write(buffer, 0, n);
                }
                // ISO-8859-1 maps each byte to exactly one char, so binary image data cannot
                // disturb the search for text markers.
                String postScript = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
                assertEquals(1, pageCount(postScript));
                // The page image, in 300 dpi dots, fits the ticket's own paper of 200 x 400 points.
                Matcher image = Pattern.compile("\\[(\\S+) 0 0 (\\S+) \\S+ \\S+\\]concat\n\\d+ \\d+ 8\\[")
                        .matcher(postScript);
                assertTrue(image.find());
                // At 300 dpi, 200 points are 200 * 300 / 72 ≈ 833.3 dots wide and 400 points are ≈
                // 1666.7 dots high, so neither scale may exceed those values.
                assertTrue(Double.parseDouble(image.group(1)) <= 200 * 300 / 72.0);
                assertTrue(Double.parseDouble(image.group(2)) <= 400 * 300 / 72.0);
            }
        }
    }

    @Test
    public void printA4MergesFilesIntoOneJob() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first factory found turns a Printable into PostScript written to the byte buffer, so
        // no real printer is involved.
        StreamPrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(out);
        new TicketPrinting().print(true, Arrays.asList(pdfFile("a.pdf", 1), pdfFile("b.pdf", 2)), printer);
        // Files of 1 and 2 pages must come out as 3 pages in the single stream.
        assertEquals(3, pageCount(new String(out.toByteArray(), StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void printRejectsUnknownPrinterAndMissingFile() throws Exception {
        try {
            // An unknown printer name must fail with this exact message text.
            new TicketPrinting().print(false, Collections.singletonList("x.pdf"), "нет-такого");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Принтер 'нет-такого' не найден", e.getMessage());
        }
        try {
            // A missing input file surfaces as the java.nio NoSuchFileException.
            new TicketPrinting().print(false, Collections.singletonList(folder.getRoot() + "/none.pdf"), "dat");
            fail();
        } catch (NoSuchFileException expected) {
        }
    }

    @Test
    public void mainNeedsPrinterAndFile() {
        // main reports a missing printer on standard output instead of throwing; trim drops the
        // line separator.
        assertEquals("Не задан принтер", mainOutput("-f", "ticket.pdf").trim());
        String help = mainOutput("?");
        // The help text is printed first, and the missing-printer message still follows it.
        assertTrue(help.startsWith("Все команды") && help.trim().endsWith("Не задан принтер"));
        // "-f" with no following value counts as no file given.
        assertEquals("Не задан файл для печати", mainOutput("-p", "dat", "-f").trim());
    }

    @Test
    public void mergeRules() throws Exception {
        try {
            // An empty list is rejected outright.
            TicketPrinting.merge(Collections.<byte[]>emptyList());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        byte[] one = pdf(1);
        // A single input comes back as the same array instance, without being rewritten.
        assertSame(one, TicketPrinting.merge(Collections.singletonList(one)));
        // Merging 1 page with 2 pages must load back as a 3-page document.
        try (PDDocument merged = PDDocument.load(TicketPrinting.merge(Arrays.asList(one, pdf(2))))) {
            assertEquals(3, merged.getNumberOfPages());
        }
    }
}
