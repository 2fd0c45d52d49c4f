/*
 * Prints PDF files as one job: the files are read into memory, merged into one document with
 * PDFBox, and sent to a print service chosen by a case-insensitive name prefix. The print method
 * that takes a printer name resolves the service and passes it to the one taking a PrintService,
 * which builds the page format. With the A4 flag, pages go on portrait A4 and are shrunk to fit;
 * otherwise the paper takes the size of the first page's crop box in landscape and pages are
 * scaled to fit. main reads -a4, -p and -f and prints a single file.
 */
package print;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TicketPrinting {

    /**
     * A one-element list returns that same array without passing through the merger; an empty list
     * is rejected because there is nothing to merge.
     */
    public static byte[] merge(@NotNull List<byte[]> pdfList) throws IOException {
        if (pdfList.isEmpty()) {
            throw new IllegalArgumentException("пустой список");
        } else if (pdfList.size() == 1) {
            return pdfList.get(0);
        }
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            PDFMergerUtility pdfMerger = new PDFMergerUtility();
            for (byte[] pdf : pdfList) {
                pdfMerger.addSource(new ByteArrayInputStream(pdf));
            }
            pdfMerger.setDestinationStream(output);
            // Sources are merged in the order they were added, so the pages follow the order of
            // the file names.
            pdfMerger.mergeDocuments(null);
            return output.toByteArray();
        }
    }

    /**
     * Печать в соответствии с параметрами
     */
    public void print(boolean a4, @NotNull List<String> pdfNameList, @NotNull String printerName) throws PrinterException, IOException {
        // The name is resolved before any file is read, so an unknown printer fails without
        // touching the files.
        PrintService printer = getPrinterByName(printerName);
        if (printer == null) {
            throw new IllegalArgumentException("Принтер '" + printerName + "' не найден");
        }
        this.print(a4, pdfNameList, printer);
    }

    /**
     * Печать pdf-файлов (объединенных в один документ) на заданном принтере
     */
    public void print(boolean a4, @NotNull List<String> pdfNameList, @NotNull PrintService printer) throws PrinterException, IOException {
        List<byte[]> pdfList = new ArrayList<byte[]>(pdfNameList.size());
        for (String pdfName : pdfNameList) {
            // A null folder makes each name resolve as given, relative to the working directory
            // when it is not absolute.
            pdfList.add(readFile(null, pdfName));
        }
        byte[] pdfBytes = merge(pdfList);
        // The loaded document is closed in the finally block even when the job throws.
        PDDocument pdfDoc = PDDocument.load(pdfBytes);
        try {

            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(printer);

            PageFormat pf = new PageFormat();
            Scaling scaling;
            if (a4) {
                //A4:
                Paper paper = new Paper();
                paper.setSize(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
                // The imageable area covers the whole sheet, so no margins are reserved; sizes are
                // in PDF points.
                paper.setImageableArea(0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
                pf.setPaper(paper);
                pf.setOrientation(PageFormat.PORTRAIT);
                scaling = Scaling.SHRINK_TO_FIT;
            } else {
                // Only the first page sets the paper size, so every page of the merged document is
                // fitted to it.
                PDRectangle cropBox = pdfDoc.getPage(0).getCropBox();
                Paper paper = new Paper();
                paper.setSize(cropBox.getWidth(), cropBox.getHeight());
                paper.setImageableArea(0, 0, cropBox.getWidth(), cropBox.getHeight());
                pf.setPaper(paper);
                pf.setOrientation(PageFormat.LANDSCAPE);
                scaling = Scaling.SCALE_TO_FIT;
            }
            // No page border is drawn, and pages are rendered at 300 dpi.
            PDFPrintable printable = new PDFPrintable(pdfDoc, scaling, false, 300);
            job.setPrintable(printable, pf);
            job.print();
        } finally {
            pdfDoc.close();
        }
    }

    // Поиск принтера по началу названия, без учета регистра
    @Nullable
    private static PrintService getPrinterByName(@NotNull String printerName) {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService service : services) {
            // The first service in lookup order whose name starts with the given text wins, so
            // 'dat' matches a printer named 'DATAMAX...'.
            if (service.getName().toLowerCase().startsWith(printerName.toLowerCase())) {
                return service;
            }
        }
        return null;
    }


    @NotNull
    public static byte[] getPdfBytes(@NotNull PDDocument pdfDoc) throws IOException {
        // Saves the document into memory without closing it, so the caller still owns pdfDoc.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        pdfDoc.save(byteStream);
        byteStream.close();
        return byteStream.toByteArray();
    }

    @NotNull
    private static byte[] readFile(@Nullable File folder, @NotNull String filename) throws IOException {
        File file = new File(folder, filename);
        return Files.readAllBytes(file.toPath());
    }

    private static void writeToFile(@NotNull File folder, @NotNull String filename, @NotNull byte[] bytes) throws IOException {
        File file = new File(folder, filename);
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(file.toPath(), bytes);
    }

    private static void writeToFile(@NotNull File file, @NotNull byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    public static void main(String[] args) {
        // The help text is printed but the run continues, so -p and -f are still required.
        boolean help = Commons.isArgPresent("-help", args);
        help = help || Commons.isArgPresent("?", args);
        if (help) {
            System.out.println("Все команды к регистру не чувствительны:\n" +
                    "-a4 - обычная печать, при отсутствии парметра предполагается, что печать ведется на термпринтере\n" +
                    "-p  - название принтера для печати, можно только начало (Напр.: 'dat' для принтера 'DATAMAX..')\n" +
                    "-f  - название файла для печати, в формате pdf, с расширением\n" +
                    "-help или ? - помощь\n");
        }
        boolean isA4 = Commons.isArgPresent("-a4", args);

        // A missing flag, or one followed by another dash-prefixed token, yields null and ends the
        // run with a message.
        String printer = Commons.getArgValue("-p", null, args);
        if (printer == null) {
            System.out.println("Не задан принтер");
            return;
        }
        String filename = Commons.getArgValue("-f", null, args);
        if (filename == null) {
            System.out.println("Не задан файл для печати");
            return;
        }
        try {
            // Any failure, including an unknown printer, is reported as a stack trace, and main
            // returns normally.
            List<String> files = Collections.singletonList(filename);
            TicketPrinting ticketPrinting = new TicketPrinting();
            ticketPrinting.print(isA4, files, printer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
