/*
 * Turns a JSON case record (patient, requesting user, report answers, body-map images, signature)
 * into a paginated PDF with PDFBox. makePDF reads the JSON and builds the output file name.
 * generateData flattens the tree into rows whose first element is a numeric layout code.
 * generatePDF walks those rows with a downward y cursor, writing text through addLine and write
 * and drawing JPEGs corrected for EXIF orientation by getOrientationForImage and
 * getMatrixForOrientation. It then appends one full-width page per body-map image and stamps page
 * numbers. One PDDocument per instance holds the fonts and pages, and generatePDF closes it on
 * success and on failure.
 */
package com.dalmeto.ederma;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Row codes: 0 vertical gap, 1 plain text, 2 bold line, 3 bold label with value, 4 label with
 * value at a fixed column, 5 right-aligned text, 7 right-aligned label and value, 9 heading, 10,
 * 11, 12 and 13 inline images, 20 and 21 single pages of images with text.
 */
public class EDermaJsonPdfMaker {

    /**
     * Directory of the source JSON, set by makePDF; image paths and agreement.txt are resolved
     * against it.
     */
    private String rootPath;
    private String logoPath;
    /**
     * Set only by addLogo, and only when the logo file exists.
     */
    private boolean hasLogo;
    /**
     * Regular font, also used to measure text widths and to decide which characters can be
     * encoded.
     */
    private PDType0Font font;
    private PDType0Font fontBold;
    private PDRectangle pageSize;
    /**
     * Margins in PDF points with the origin at the bottom left; on A4 (about 595 x 842) this gives
     * upperBound 781 and rightBound 535, a usable width of 475.
     */
    private int upperBound;
    private int lowerBound;
    private int leftBound;
    private int rightBound;
    private int fontSize;
    private int fontSizeBig;
    /**
     * Multiplier on fontSize for one line advance: 1.5 * 10 = 15 points.
     */
    private float lineSpacing;
    /**
     * Height cap for code 10 images; logos get one fifth of it (40 points).
     */
    private int maxImageSize;
    private PDDocument document;

    /**
     * Shared setup for both public constructors, which load the fonts into this document
     * afterwards.
     */
    private EDermaJsonPdfMaker() {
        document = new PDDocument();
        font = null;
        fontBold = null;
        pageSize = PDRectangle.A4;
        upperBound = (int) pageSize.getHeight() - 60;
        lowerBound = 60;
        leftBound = 60;
        rightBound = (int) pageSize.getWidth() - 60;
        fontSize = 10;
        fontSizeBig = 14;
        lineSpacing = 1.5f;
        maxImageSize = 200;
        hasLogo = false;
    }

    /**
     * Konstruktor erwartet Pfad zu Schrift-Dateien als Strings.
     */
    public EDermaJsonPdfMaker(String fontPath, String fontBoldPath) throws IOException {
        this();
        // The fonts are loaded against this instance's document, so they belong to the PDF it will
        // produce.
        this.font = PDType0Font.load(document, new File(fontPath));
        this.fontBold = PDType0Font.load(document, new File(fontBoldPath));
    }

    /**
     * Konstruktor erwartet Schrift-Dateien von Typ File.
     */
    public EDermaJsonPdfMaker(File font, File fontBold) throws IOException {
        this();
        this.font = PDType0Font.load(document, font);
        this.fontBold = PDType0Font.load(document, fontBold);
    }

    /**
     * Startet die Generierung des PDFs.
     * @param sourcePath String
     * @param destinationPath String
     * @return String
     */
    public String makePDF(String sourcePath, String destinationPath) throws IOException {

        // The output path is built by plain concatenation with the file name, so the separator
        // must be present.
        if (! destinationPath.endsWith(File.separator)) {
            destinationPath = destinationPath + File.separator;
        }

        // rootPath is the source file's directory, and images and agreement.txt are resolved
        // against it. A bare file name means the current directory.
        rootPath = new File(sourcePath).getAbsoluteFile().getParent();
        // The whole file is read as UTF-8 before parsing.
        String jsonText = new String(Files.readAllBytes(Paths.get(sourcePath)), StandardCharsets.UTF_8);
        JsonNode json = parse(jsonText);

        // generate file name
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS");
        String pdfName = json.get("patient").get("lastName").asText() + "_";
        pdfName += json.get("patient").get("firstName").asText() + "_";
        pdfName += format.format(new Date(System.currentTimeMillis()));

        // Umlauts and ß are spelled out first because the filter below keeps only ASCII letters,
        // digits, underscore and hyphen; e.g. "Müller" becomes "Mueller" instead of "Mller", and
        // spaces or dots are dropped.
        pdfName = pdfName.replaceAll("Ä", "Ae");
        pdfName = pdfName.replaceAll("ä", "ae");
        pdfName = pdfName.replaceAll("Ö", "Oe");
        pdfName = pdfName.replaceAll("ö", "oe");
        pdfName = pdfName.replaceAll("Ü", "Ue");
        pdfName = pdfName.replaceAll("ü", "ue");
        pdfName = pdfName.replaceAll("ß", "ss");
        pdfName = pdfName.replaceAll("[^\\w-]", "");
        pdfName += ".pdf";

        // Rows are built completely before any page is drawn.
        return generatePDF(generateData(json), destinationPath, pdfName);
    }

    /**
     * Schreibt die Datenzeilen in das PDF und speichert es.
     */
    private String generatePDF(ArrayList<List<String>> data, String destinationPath, String pdfName) throws IOException {

        // The target directory is created if needed; a failure here surfaces when document.save
        // throws.
        new File(destinationPath).mkdirs();

        // The first page; later pages come from newPage whenever the cursor falls below
        // lowerBound.
        PDPage page = new PDPage(pageSize);
        document.addPage(page);
        PDPageContentStream stream = new PDPageContentStream(document, page);

        try {
            // Paths of code 10 and 11 images, later appended by addImages as full-width pages
            // after the main layout.
            ArrayList<String> images = new ArrayList<>();
            // y is the baseline of the current text line or the bottom edge of the current image,
            // moving downward.
            int y = upperBound;
            for (List<String> l : data) {
                if (l.get(0).equals("10") || l.get(0).equals("11") || l.get(0).equals("12")) {
                    String imagePath;
                    int imageSize;

                    // The logo path is used as given rather than through resolveImagePath, and the
                    // logo is not added to the appended pages.
                    if (l.get(0).equals("12")) {
                        imagePath = l.get(1);
                        imageSize = maxImageSize / 5;
                    } else {
                        imagePath = resolveImagePath(l.get(1));
                        imageSize = maxImageSize;
                        images.add(imagePath);
                    }

                    try (FileInputStream in = new FileInputStream(imagePath)) {
                        PDImageXObject jpeg = JPEGFactory.createFromStream(document, in);

                        // EXIF orientations 5 to 8 are quarter turns, so stored width and height
                        // swap to give the displayed size.
                        int orientation = getOrientationForImage(imagePath);
                        int jpegWidth, jpegHeight;
                        if (orientation < 5) {
                            jpegWidth = jpeg.getWidth();
                            jpegHeight = jpeg.getHeight();
                        } else {
                            jpegWidth = jpeg.getHeight();
                            jpegHeight = jpeg.getWidth();
                        }

                        int height;
                        int width;
                        // Code 11 fills the rest of the page above the bottom margin and one line;
                        // with y = 600 the height is 600 - (60 + 15) = 525 and the width follows
                        // the aspect ratio.
                        if (l.get(0).equals("11")) {
                            height = y - (int) (lowerBound + lineSpacing * fontSize);
                            width = (jpegWidth * height) / jpegHeight;
                        } else if (jpegHeight > imageSize) {
                            height = imageSize;
                            width = (jpegWidth * height) / jpegHeight;
                        } else {
                            height = jpegHeight;
                            width = jpegWidth;
                        }

                        // Too wide images are narrowed to 475 points and their height recomputed
                        // from the aspect ratio.
                        if (width > rightBound - leftBound) {
                            width = rightBound - leftBound;
                            height = (jpegHeight * width) / jpegWidth;
                        }

                        // The image's lower-left corner sits at the new y, one line gap below the
                        // previous content.
                        y -= (int) (height + lineSpacing * fontSize);
                        // On overflow the image moves to the top of a fresh page.
                        if (y < lowerBound) {
                            y = upperBound - height;
                            stream = newPage(stream, document);
                        }

                        Matrix matrix = getMatrixForOrientation(orientation, leftBound, y, width, height);

                        stream.drawImage(jpeg, matrix);
                    }
                } else if (l.get(0).equals("13")) {
                    String imagePath = resolveImagePath(l.get(1));

                    try (FileInputStream in = new FileInputStream(imagePath)) {
                        PDImageXObject jpeg = JPEGFactory.createFromStream(document, in);

                        int orientation = getOrientationForImage(imagePath);
                        int jpegWidth, jpegHeight;

                        if (orientation < 5) {
                            jpegWidth = jpeg.getWidth();
                            jpegHeight = jpeg.getHeight();
                        } else {
                            jpegWidth = jpeg.getHeight();
                            jpegHeight = jpeg.getWidth();
                        }

                        // Fixed height with width derived from the aspect ratio; e.g. a 400 x 200
                        // signature becomes 100 x 50.
                        int height = 50;
                        int width = (jpegWidth * height) / jpegHeight;

                        if (width > rightBound - leftBound) {
                            width = rightBound - leftBound;
                            height = (jpegHeight * width) / jpegWidth;
                        }

                        y -= (int) (height + lineSpacing * fontSize);
                        if (y < lowerBound) {
                            y = upperBound - height;
                            stream = newPage(stream, document);
                        }

                        Matrix matrix = getMatrixForOrientation(orientation, leftBound, y, width, height);

                        stream.drawImage(jpeg, matrix);
                    }
                } else if(l.get(0).equals("2")) {
                    int extraSpace;
                    // A third element "false" means images follow, so a cap-sized image plus a
                    // line (215 points) must fit below; otherwise only one line.
                    if (l.size() > 2 && ! Boolean.parseBoolean(l.get(2))) {
                        extraSpace = (int) (maxImageSize + lineSpacing * fontSize);
                    } else {
                        extraSpace = (int) (lineSpacing * fontSize);
                    }
                    y = (int) (y - lineSpacing * fontSize);
                    // With images following, the header needs y of at least 60 + 215 = 275 or it
                    // moves to a new page.
                    if (y < lowerBound + extraSpace) {
                        y = (int) (upperBound - lineSpacing * fontSize);
                        stream = newPage(stream, document);
                    }
                    addLine(stream, l, y);
                } else if(l.get(0).equals("9") && ! Boolean.parseBoolean(l.get(2))) {
                    y = (int) (upperBound - lineSpacing * fontSize);
                    stream = newPage(stream, document);
                    addLine(stream, l, y);
                } else if(l.get(0).equals("20")) {
                    stream = addImageWithText(document, stream, l.get(1), l.get(2), null);
                    y = 0;
                } else if(l.get(0).equals("21")) {
                    stream = addImageWithText(document, stream, l.get(1), l.get(3), l.get(2));
                    y = 0;
                } else if(l.get(0).equals("0")) {
                    y = (int) (y - lineSpacing * fontSize * Float.parseFloat(l.get(1)));
                } else {
                    y = (int) (y - lineSpacing * fontSize);
                    if (y < lowerBound) {
                        y = (int) (upperBound - lineSpacing * fontSize);
                        stream = newPage(stream, document);
                    }
                    addLine(stream, l, y);
                }
            }

            // Closed before addImages and addPageNumbers, which open their own streams on the same
            // document.
            stream.close();
            addImages(document, images);
            // Runs after all pages exist so the total in "Seite x von n" includes the appended
            // image pages.
            addPageNumbers(document);

            String pdfPath = destinationPath + pdfName;
            document.save(pdfPath);
            document.close();
            return pdfPath;
        } catch (IOException | RuntimeException e) {
            // A missing, unreadable or outside image ends the run. The stream and the document are
            // then released here, since nothing else can close them.
            stream.close();
            document.close();
            throw e;
        }
    }

    /**
     * Builds the row list in page order; a missing "type" is treated as a council request, and any
     * type other than woundReport or council gets neither section.
     */
    private ArrayList<List<String>> generateData(JsonNode json) throws IOException {
        ArrayList<List<String>> data = new ArrayList<>();

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        String temp;
        boolean woundReport = false;
        boolean council = false;

        if (json.get("type") != null) {
            String pdfType = json.get("type").asText();
            if ("woundReport".equals(pdfType)) {
                woundReport = true;
            } else if ("council".equals(pdfType)) {
                council = true;
            }
        } else {
            council = true;
        }

        // Logo row followed by a one-line gap.
        if (hasLogo && logoPath != null) {
            data.add(Arrays.asList("12", logoPath));
            data.add(Arrays.asList("0", "1"));
        }

        data.add(Arrays.asList("2", "Patientendaten:"));

        // Only the card number is optional; the other patient and user fields are read without a
        // null check.
        if (json.get("patient").get("cardNumber") != null) {
            data.add(Arrays.asList("4", "Karteinummer: ", json.get("patient").get("cardNumber").asText()));
        }
        data.add(Arrays.asList("4", "Vorname: ", json.get("patient").get("firstName").asText()));
        // Each "-1" gap puts the next right-aligned user line on the same baseline as the
        // preceding patient line.
        data.add(Arrays.asList("0", "-1"));
        data.add(Arrays.asList("5", json.get("user").get("name").asText()));
        data.add(Arrays.asList("4", "Nachname: ", json.get("patient").get("lastName").asText()));
        data.add(Arrays.asList("0", "-1"));
        data.add(Arrays.asList("5", json.get("user").get("street").asText() + " " + json.get("user").get("streetNumber").asText()));
        if (json.get("patient").get("gender").asText().equalsIgnoreCase("female")) {
            temp = "Weiblich";
        } else if (json.get("patient").get("gender").asText().equalsIgnoreCase("male")) {
            temp = "Männlich";
        } else {
            temp = "Keine Angabe";
        }
        data.add(Arrays.asList("4", "Geschlecht: ", temp));
        data.add(Arrays.asList("0", "-1"));
        data.add(Arrays.asList("5", json.get("user").get("zipCode").asText() + " " + json.get("user").get("city").asText()));
        // Timestamps are seconds since the epoch, hence the factor of 1000 for Date.
        data.add(Arrays.asList("4", "Geburtstag: ", format.format(new Date(json.get("patient").get("birthday").asLong() * 1000))));
        data.add(Arrays.asList("4", "Adresse: ", json.get("patient").get("street").asText() + " " + json.get("patient").get("streetNumber").asText()));
        // A blank label puts the second address line in the value column under the first.
        data.add(Arrays.asList("4", " ", json.get("patient").get("zipCode").asText() + " " + json.get("patient").get("city").asText()));
        data.add(Arrays.asList("0", "2"));

        if (council) {
            data.add(Arrays.asList("9", "Konsilanfrage", "true"));
        } else {
            data.add(Arrays.asList("9", "Dokumentation", "true"));
        }

        data.add(Arrays.asList("0", "1"));

        // Any priority other than "standard" is shown as Cito.
        if (json.get("priority").asText().equalsIgnoreCase("standard")) {
            temp = "Standard";
        } else {
            temp = "Cito";
        }
        data.add(Arrays.asList("3", "Priorität: ", temp));

        if (json.get("firstContact").asBoolean()) {
            temp = "Ja";
        } else {
            temp = "Nein";
        }
        data.add(Arrays.asList("3", "Erstvorstellung: ", temp));
        data.add(Arrays.asList("0", "-1"));

        // Code 7 puts the date right-aligned on the same line as Erstvorstellung.
        data.add(Arrays.asList("7", "Datum: ", format.format(new Date(json.get("requestDate").asLong()*1000))));
        data.add(Arrays.asList("0", "1"));

        if (json.get("caseNumber") != null && !json.get("caseNumber").asText().isEmpty()) {
            data.add(Arrays.asList("3", "Fallnummer: ", json.get("caseNumber").asText()));
            data.add(Arrays.asList("0", "1"));
        }

        if (json.get("department") != null) {
            if (json.get("department").get("name") != null && !json.get("department").get("name").asText().isEmpty()) {
                data.add(Arrays.asList("3", "Abteilung: ", json.get("department").get("name").asText()));
            }
            if (json.get("department").get("phoneNumber") != null && !json.get("department").get("phoneNumber").asText().isEmpty()) {
                data.add(Arrays.asList("3", "Durchwahl: ", json.get("department").get("phoneNumber").asText()));
            }
        }

        data.add(Arrays.asList("0", "2"));

        if (council) {
            data.add(Arrays.asList("9", "Befund", "true"));
            JsonNode answers = json.get("reportAnswers");

            ArrayList<JsonNode> orderedAnswers = new ArrayList<>();
            for (JsonNode answer : answers) {
                orderedAnswers.add(answer);
            }
            // Answers are sorted by sortOrder and numbered in that order; List.sort is stable, so
            // equal keys keep input order.
            orderedAnswers.sort(Comparator.comparingInt(answer -> answer.get("reportQuestion").get("sortOrder").asInt()));

            int i = 0;
            for (JsonNode answer : orderedAnswers) {
                i++;
                int type = answer.get("reportQuestion").get("type").asInt();

                // A type 1 answer with images becomes one code 21 page; split later discards the
                // trailing empty string after the last separator.
                if(type == 1 && !answer.get("imageFileModels").isNull() && answer.get("imageFileModels").size()>0 ) {
                    StringBuilder imageFileString = new StringBuilder();
                    for(JsonNode node : answer.get("imageFileModels")) {
                        imageFileString.append(node.get("path").asText()).append("<zsSeperator>");
                    }
                    data.add(Arrays.asList("21",
                            imageFileString.toString(),
                            i + ". " + answer.get("reportQuestion").get("question").asText(),
                            answer.get("answerText").asText()));
                } else {
                    // The flag is "true" when imageFileModels is JSON null, so generatePDF
                    // reserves one line instead of image space.
                    data.add(Arrays.asList("2",
                            i + ". " + answer.get("reportQuestion").get("question").asText(),
                            Boolean.toString(answer.get("imageFileModels").isNull())));
                    // Type 0 answers carry only free text.
                    if (type != 0) {
                        addTypeSpecificContent(data, answer, type);
                        data.add(Arrays.asList("0", "0.5"));
                    }
                    breakText(data, answer.get("answerText").asText());
                    data.add(Arrays.asList("0", "1"));
                }

            }
            data.add(Arrays.asList("0", "1"));
        }

        // The body-map section appears only when the overview image is not JSON null.
        if (!json.get("bodyMapPointsOverviewImage").isNull()) {

            // Wound reports show the section heading but no overview image.
            if (woundReport) {
                data.add(Arrays.asList("9", "Wunddokumentation", "false"));
            } else {
                data.add(Arrays.asList("9", "Körperstempel", "false"));
                data.add(Arrays.asList("0", "1"));
                data.add(Arrays.asList("11", json.get("bodyMapPointsOverviewImage").get("path").asText()));
                breakText(data, json.get("bodyMapPointsOverviewImage").get("imageDescription").asText());
            }

            data.add(Arrays.asList("0", "1"));

            JsonNode bodyMapPoints = json.get("bodyMapPoints");
            int count = 0;
            // Each point gets a heading: council numbers every point, wound reports use the region
            // name and number only repeated unnamed regions ("Sonstige Körperregion", then
            // "Sonstige Körperregion 2"), and other types get no heading.
            for (JsonNode bodyMapPoint : bodyMapPoints) {
                JsonNode images = bodyMapPoint.get("images");

                if (council) {
                    count++;
                    data.add(Arrays.asList("2", "Körperstelle " + count, "false"));
                } else if (woundReport) {
                    if (bodyMapPoint.get("region") != null) {
                        int region = bodyMapPoint.get("region").asInt();
                        String regionName = getRegionName(region);
                        if("Sonstige Körperregion".equals(regionName)) {
                            count++;
                            if(count > 1) {
                                regionName += " " + count;
                            }
                        }
                        data.add(Arrays.asList("2", regionName, "false"));
                    } else {
                        count++;
                        data.add(Arrays.asList("2", "Körperregion " + count, "false"));
                    }
                }

                // The preview is drawn inline and also added to the appended full-page images.
                data.add(Arrays.asList("10", bodyMapPoint.get("previewImage").get("path").asText()));
                breakText(data, bodyMapPoint.get("previewImage").get("imageDescription").asText());

                // Each further image gets its own code 20 page with its description below.
                for (JsonNode image : images) {
                    data.add(Arrays.asList("20", image.get("path").asText(), image.get("imageDescription").asText()));
                }

                data.add(Arrays.asList("0", "1"));
            }
        }

        if (woundReport) {
            data.add(Arrays.asList("9", "Dekubitusdokumentation", "false"));
            data.add(Arrays.asList("0", "1"));

            boolean firstRegion = true;

            JsonNode answers = json.get("reportAnswers");

            HashMap<Integer, ArrayList<JsonNode>> regionMap = new HashMap<>();

            // Wound answers are grouped by region number.
            for (JsonNode answer : answers) {
                int region = answer.get("region").asInt();
                ArrayList<JsonNode> regionList = regionMap.computeIfAbsent(region, k -> new ArrayList<>());
                regionList.add(answer);
            }

            ArrayList<Integer> keyList = new ArrayList<>(regionMap.keySet());
            // Regions are printed in ascending numeric order.
            Collections.sort(keyList);

            int count = 0;
            for (Integer key : keyList) {
                String regionName = getRegionName(key);
                if("Sonstige Körperregion".equals(regionName)) {
                    count++;
                    if(count > 1) {
                        regionName += " " + count;
                    }
                }
                // Only the first region heading stays on the current page; every later region
                // starts a new page.
                data.add(Arrays.asList("9", regionName, Boolean.toString(firstRegion)));
                firstRegion = false;

                List<JsonNode> orderedAnswers = regionMap.get(key);
                orderedAnswers.sort(Comparator.comparingInt(answer -> answer.get("reportQuestion").get("sortOrder").asInt()));

                int i = 0;
                for (JsonNode answer : orderedAnswers) {
                    i++;
                    int type = answer.get("reportQuestion").get("type").asInt();
                    data.add(Arrays.asList("2",
                            i + ". " + answer.get("reportQuestion").get("question").asText(),
                            Boolean.toString(answer.get("imageFileModels").isNull())));
                    if (type != 0) {
                        addTypeSpecificContent(data, answer, type);
                        data.add(Arrays.asList("0", "0.5"));
                    }
                    breakText(data, answer.get("answerText").asText());
                    data.add(Arrays.asList("0", "1"));
                }
                data.add(Arrays.asList("0", "1"));
            }
        }

        if (council) {
            data.add(Arrays.asList("9", "Einverständniserklärung", "false"));
            // The consent text comes from agreement.txt next to the source JSON and is wrapped
            // like any answer.
            breakText(data, new String (Files.readAllBytes(Paths.get(rootPath + File.separator + "agreement.txt")), StandardCharsets.UTF_8));
            data.add(Arrays.asList("13", json.get("signatureImageFileModel").get("path").asText()));
            data.add(Arrays.asList("1", "Patientenunterschrift bzw. Unterschrift des gesetzlichen Vertreters"));
        }

        return data;
    }

    /**
     * Appends a centred "Seite x von n" to every page, 30 points above the bottom edge. Widths
     * from getStringWidth are in thousandths of an em, so a string of 5000 units at size 10 is 50
     * points wide and starts at (595.3 - 50) / 2, about 272.
     */
    private void addPageNumbers(PDDocument document) throws IOException {
        int pageCount = document.getNumberOfPages();
        for (int i = 0; i < pageCount; i++) {
            PDPageContentStream stream = new PDPageContentStream(document,
                    document.getDocumentCatalog().getPages().get(i),
                    PDPageContentStream.AppendMode.APPEND, false);
            String pageNumber = "Seite " + (i + 1) + " von " + pageCount;
            write(stream, pageNumber, font, fontSize, (int) ((pageSize.getWidth() - font.getStringWidth(pageNumber) / 1000 * fontSize) / 2), lowerBound / 2);
            stream.close();
        }
    }

    /**
     * Each image gets a page exactly the page width wide and as tall as its aspect ratio needs;
     * e.g. a 3000 x 4000 photo gives a page of about 595 x 794.
     */
    private void addImages(PDDocument document, ArrayList<String> images) throws IOException {
        for (String image : images) {
            try (FileInputStream in = new FileInputStream(image)) {
                PDImageXObject jpeg = JPEGFactory.createFromStream(document, in);

                int orientation = getOrientationForImage(image);
                int jpegWidth, jpegHeight;
                if (orientation < 5) {
                    jpegWidth = jpeg.getWidth();
                    jpegHeight = jpeg.getHeight();
                } else {
                    jpegWidth = jpeg.getHeight();
                    jpegHeight = jpeg.getWidth();
                }

                float width = pageSize.getWidth();
                float height = (jpegHeight * width) / jpegWidth;

                PDRectangle rectangle = new PDRectangle(width, height);
                PDPage page = new PDPage(rectangle);
                document.addPage(page);
                PDPageContentStream stream = new PDPageContentStream(document, page);

                // The image fills the page from its lower-left corner.
                Matrix matrix = getMatrixForOrientation(orientation, 0, 0, width, height);

                stream.drawImage(jpeg, matrix);

                stream.close();
            }
        }
    }

    /**
     * Closes the current stream, builds one page tall enough for all images stacked at full width
     * plus the text, and returns an open stream on that page that the caller must use from then
     * on.
     */
    private PDPageContentStream addImageWithText(PDDocument document, PDPageContentStream stream, String images, String postPictureText, String prePictureText) throws IOException {
        stream.close();

        ArrayList<PDImageXObject> pdimageList = new ArrayList<>();
        ArrayList<Integer> orientationList = new ArrayList<>();
        ArrayList<Float> heighList = new ArrayList<>();
        float imageHeight = 0f;

        for(String image: images.split("<zsSeperator>")) {
            try {
                String imagePath = resolveImagePath(image);
                try (FileInputStream in = new FileInputStream(imagePath)) {
                    PDImageXObject jpeg = JPEGFactory.createFromStream(document, in);

                    pdimageList.add(jpeg);

                    int orientation = getOrientationForImage(imagePath);
                    orientationList.add(orientation);

                    int jpegWidth, jpegHeight;
                    if (orientation < 5) {
                        jpegWidth = jpeg.getWidth();
                        jpegHeight = jpeg.getHeight();
                    } else {
                        jpegWidth = jpeg.getHeight();
                        jpegHeight = jpeg.getWidth();
                    }

                    // Every image is scaled to the full page width; stacked images are 5 points
                    // apart.
                    float scaledHeight = (jpegHeight * pageSize.getWidth()) / jpegWidth;
                    heighList.add(scaledHeight);
                    imageHeight += scaledHeight + 5;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            // Abschätzung, wie viele Textzeilen eingefügt werden
            int size = 0;

            ArrayList<List<String>> arrayListPostPicture = new ArrayList<>();
            if(postPictureText != null && postPictureText.length()>0) {
                breakText(arrayListPostPicture, postPictureText);
            }
            // Text is laid out from the bottom up, so the last wrapped line must be drawn first,
            // lowest on the page.
            Collections.reverse(arrayListPostPicture);

            ArrayList<List<String>> arrayListPrePicture = new ArrayList<>();
            if(prePictureText != null && prePictureText.length()>0) {
                arrayListPrePicture.add(Arrays.asList("2", prePictureText));
            }

            // Erstelle neue Seite
            size += arrayListPostPicture.size() + arrayListPrePicture.size();
            if(arrayListPostPicture.size()>0) size += 1;
            if(arrayListPrePicture.size()>0) size += 1;

            float width = pageSize.getWidth();
            float textHeight = size * fontSize * this.lineSpacing;

            // Images, text, the bottom margin and 60 points at the top; two 400-point images (810
            // with gaps) and three text lines (60) give 810 + 60 + 60 + 60 = 990.
            float height = imageHeight + textHeight + lowerBound + 60;

            PDRectangle rectangle = new PDRectangle(width, height);
            PDPage page = new PDPage(rectangle);
            document.addPage(page);
            stream = new PDPageContentStream(document, page);

            // Höhen für Text und Bilder bestimmen
            int i=0;
            int heightForPicture = 0;
            // Layout from the bottom up: answer text, a gap line, the images, then the question
            // text on top.
            int heightForInitalText = lowerBound;

            if (arrayListPostPicture.size()>0) {
                for (List<String> l : arrayListPostPicture) {
                    heightForInitalText = (int) (heightForInitalText + this.lineSpacing * fontSize);
                    addLine(stream, l, heightForInitalText);
                }
                heightForInitalText = (int) (heightForInitalText + this.lineSpacing * fontSize);
            }

            // Bilder einfügen
            for (PDImageXObject jpeg: pdimageList) {

                Integer orientation = orientationList.get(i);

                float matrixHeight = heighList.get(i);

                // Each image sits above the previous ones; the compound assignment below truncates
                // the running offset to whole points.
                Matrix matrix = getMatrixForOrientation(orientation,  0, heightForInitalText + heightForPicture, width, matrixHeight);
                heightForPicture += heighList.get(i)+5;

                stream.drawImage(jpeg, matrix);
                i++;
            }

            // The question text goes above the whole image block.
            int y = Math.round(imageHeight) + heightForInitalText;
            for (List<String> l : arrayListPrePicture) {
                y = (int) (y + this.lineSpacing * fontSize);
                addLine(stream, l, y);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return stream;
    }

    /**
     * Builds the path of an image relative to the source folder.
     * @param relativePath String
     * @return String
     */
    private String resolveImagePath(String relativePath) throws IOException {
        // The base carries a trailing separator and both paths are normalized; Path.startsWith
        // compares whole name elements, so "../x.jpg" or a sibling such as "/data2" under base
        // "/data" is rejected. The unnormalized string is returned.
        String imagePath = rootPath + File.separator + relativePath;
        Path base = Paths.get(rootPath + File.separator).toAbsolutePath().normalize();
        Path resolved = Paths.get(imagePath).toAbsolutePath().normalize();
        if (!resolved.startsWith(base)) {
            throw new IOException("Bildpfad liegt außerhalb des Quellverzeichnisses: " + relativePath);
        }
        return imagePath;
    }

    /**
     * Takes a String as input for the logo path.
     * @param logoPath String
     */
    public void addLogo(String logoPath) {
        // A missing file leaves the logo off without any error.
        if (new File(logoPath).exists()) {
            hasLogo = true;
            this.logoPath = logoPath;
        }
    }

    /**
     * Parses a string to JSON tree structure.
     * @param string String
     * @return JsonNode
     */
    public JsonNode parse(String string) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(string);
    }

    /**
     * Generates a new PDF page.
     * @return PDPageContentStream
     */
    private PDPageContentStream newPage(PDPageContentStream stream, PDDocument document) throws IOException {
        // The old stream is closed first, and the caller must replace its reference with the
        // returned one.
        stream.close();
        PDPage page = new PDPage(pageSize);
        document.addPage(page);
        return new PDPageContentStream(document, page);
    }

    /**
     * Adds a line of text to the stream.
     */
    private void addLine(PDPageContentStream stream, List<String> list, int y) throws IOException {
        // Codes without a branch here draw nothing.
        int lineCase = Integer.parseInt(list.get(0));
        if (lineCase == 1) {
            write(stream, list.get(1), font, fontSize, leftBound, y);    //breakText
        } else if (lineCase == 2) {
            write(stream, list.get(1), fontBold, fontSize, leftBound, y);    //header/questions
        } else if (lineCase == 3) {
            write(stream, list.get(1), fontBold, fontSize, leftBound, y);    //responses
            int offset = (int) (fontBold.getStringWidth(list.get(1) + " ") / 1000 * fontSize);
            write(stream, list.get(2), font, fontSize, leftBound + offset, y);
        } else if (lineCase == 4) {
            write(stream, list.get(1), font, fontSize, leftBound, y);    //patient data
            // The value column is fixed by the width of the widest label plus two spaces, so all
            // patient values line up.
            int offset = (int) (font.getStringWidth("Karteinummer:  ") / 1000 * fontSize);
            write(stream, list.get(2), font, fontSize, leftBound + offset, y);
        } else if (lineCase == 5) {
            int offset = (int) (font.getStringWidth(list.get(1)) / 1000 * fontSize);
            write(stream, list.get(1), font, fontSize, rightBound - offset, y);  //user data, right-aligned
        } else if (lineCase == 7) {
            int offset;
            // Code 7 starts the label so that label and value together end at the right margin,
            // then places the value flush right.
            offset = (int) ((fontBold.getStringWidth(list.get(1)) + font.getStringWidth(list.get(2))) / 1000 * fontSize);
            write(stream, list.get(1), fontBold, fontSize, rightBound - offset, y);  //label and value, right-aligned
            offset = (int) (font.getStringWidth(list.get(2)) / 1000 * fontSize);
            write(stream, list.get(2), font, fontSize, rightBound - offset, y);
        } else if(lineCase == 9) {
            // The larger heading is raised by 1.5 * (14 - 10) = 6 points so it clears the line
            // above.
            write(stream, list.get(1), fontBold, fontSizeBig, leftBound, y + (int)(lineSpacing * (fontSizeBig - fontSize))); //Heading
        }
    }

    /**
     * Auslagerung der Methode sodass in einer Zeile ein PDF Text geschrieben werden kann.
     * @param stream PDPageContentStream
     * @param string String
     * @param font PDFont
     * @param size int
     * @param x int
     * @param y int
     */
    protected void write(final PDPageContentStream stream, final String string, final PDFont font, final int size, final int x, final int y) throws IOException {
        // Characters the font cannot encode are dropped, since showText would otherwise fail on
        // them.
        stream.beginText();
        stream.setFont(font, size);
        stream.newLineAtOffset(x, y);

        // Zeichen, die nicht kodierbar sind, werden ignoriert
        StringBuilder text = new StringBuilder();
        for (final char c : string.toCharArray()) {
            if( isCharacterEncodeable(c) ) {
                text.append(c);
            }
        }

        stream.showText(text.toString());
        stream.endText();
    }

    /**
     * Adds rows for structured answers: type 1 gives "Keine." for option 0 or else one code 10 row
     * per image, type 2 one bullet per chosen answer, types 3 and 4 "Ja." or "Nein." for options 0
     * and 1, and other options nothing.
     */
    private void addTypeSpecificContent(ArrayList<List<String>> data, JsonNode answer, int type) {
        if (type == 1) {
            int option = answer.get("selectedOption").asInt();
            if (option == 0) {
                data.add(Arrays.asList("1", "Keine."));
            } else {
                JsonNode images = answer.get("imageFileModels");
                if(!images.isNull()) {
                    for (JsonNode image : images) {
                        data.add(Arrays.asList("10", image.get("path").asText()));
                    }
                }
            }

        } else if (type == 2) {
            for (JsonNode mc : answer.get("selectedMultipleChoiceAnswers")) {
                data.add(Arrays.asList("1", " - " + mc.get("answer").asText()));
            }
        } else if (type == 3 || type == 4) {
            int option = answer.get("selectedOption").asInt();
            if (option == 0) {
                data.add(Arrays.asList("1", "Ja."));
            } else if (option == 1) {
                data.add(Arrays.asList("1", "Nein."));
            }
        }
    }

    /**
     * Break text into several lines to ensure text stays in frame.
     * @param data ArrayList
     * @param text String
     */
    private void breakText(ArrayList<List<String>> data, String text) throws IOException {
        // Greedy wrap at 475 points measured with the regular font; a word wider than that stays
        // unbroken on its own line.
        int maxWidth = this.rightBound - this.leftBound;
        String[] paragraphs = text.split("\n");

        for (String paragraph : paragraphs) {
            StringBuilder editedParagraph = new StringBuilder();
            for (final char c : paragraph.toCharArray()) {
                if( isCharacterEncodeable(c) ) {
                    editedParagraph.append(c);
                }
            }
            StringBuilder line = new StringBuilder();
            String[] words = editedParagraph.toString().split(" ");

            for (String word : words) {
                // The space is added before measuring, so a line emitted because the next word did
                // not fit keeps a trailing space.
                if (line.length() > 0)
                    line.append(" ");

                int size = (int) (fontSize * font.getStringWidth(line + word) / 1000);

                if (size > maxWidth) {
                    data.add(Arrays.asList("1", line.toString()));
                    line = new StringBuilder(word);
                } else {
                    line.append(word);
                }
            }
            // Every paragraph ends with its own row, so blank lines in the input remain blank
            // rows.
            data.add(Arrays.asList("1", line.toString()));
        }
    }

    /**
     * Checks if character can be encoded.
     * @param character char
     * @return boolean
     */
    private boolean isCharacterEncodeable(char character) throws IOException {
        // encode throws IllegalArgumentException for a character the regular font lacks; the same
        // check also filters text later drawn in bold.
        try {
            font.encode(Character.toString(character));
            return true;
        } catch (final IllegalArgumentException iae) {
            return false;
        }
    }

    /**
     * Gets the orientation of an image from metadata.
     * @param imagePath String
     * @return int
     */
    private int getOrientationForImage(String imagePath) {
        // Orientation 1 (upright) is the fallback when no EXIF IFD0 directory exists or reading
        // fails.
        int orientation;

        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new File(imagePath));
            Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            orientation = directory != null ? directory.getInt(ExifIFD0Directory.TAG_ORIENTATION) : 1;
        } catch (IOException | ImageProcessingException | MetadataException e) {
            orientation = 1;
        }

        return orientation;
    }

    /**
     * The base transform maps the unit square to the width x height box at (x, y); each case first
     * flips or rotates within the unit square so the image still fills that box. In case 3, for
     * example, (u, v) becomes (1 - u, 1 - v). Orientation 1 and values outside 1 to 8 stay
     * unchanged.
     */
    private Matrix getMatrixForOrientation(int orientation, int x, int y, float width, float height) {
        AffineTransform at = new AffineTransform(width, 0, 0, height, x, y);
        switch (orientation) {
            case 1:
                break;
            case 2:
                at.scale(-1.0, 1.0);
                at.translate(-1, 0);
                break;
            case 3:
                at.translate(1,1);
                at.rotate(Math.PI);
                break;
            case 4:
                at.scale(1, -1);
                at.translate(0, -1);
                break;
            case 5:
                at.translate(1, 1);
                at.rotate(-Math.PI / 2);
                at.scale(1, -1);
                break;
            case 6:
                at.translate(0, 1);
                at.rotate(-Math.PI / 2);
                break;
            case 7:
                at.scale(-1, 1);
                at.rotate(Math.PI / 2);
                break;
            case 8:
                at.translate(1, 0);
                at.rotate(Math.PI / 2);
                break;
            default:
                break;
        }
        return new Matrix(at);
    }

    /**
     * Region codes 1 to 3 have names; every other number is "Sonstige Körperregion", which the
     * callers number on repeats.
     */
    private String getRegionName(int region) {
        return switch (region) {
            case 1 -> "Schulterblätter";
            case 2 -> "Steiß";
            case 3 -> "Fersen";
            default -> "Sonstige Körperregion";
        };
    }
}
