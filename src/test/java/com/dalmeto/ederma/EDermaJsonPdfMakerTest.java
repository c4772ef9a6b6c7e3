/*
 * Checks end to end that EDermaJsonPdfMaker turns a request JSON, and the files beside it, into a
 * PDF. Each test writes JSON, JPEGs and text files into a folder and runs makePDF, mostly through
 * the make helper. It then loads the output with PDFBox and checks the extracted page text, page
 * sizes and image transformation matrices. The request and answer helpers build the JSON and jpegs
 * builds the images. pageTexts extracts the text of each page, imageMatrices records where images
 * are drawn, and assertInOrder checks that substrings appear in sequence.
 */
package com.dalmeto.ederma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EDermaJsonPdfMakerTest {

    /**
     * The regular and bold font files are read from these system paths, so the tests need the
     * DejaVu fonts installed there.
     */
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    private static final String FONT_BOLD = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    /**
     * A JSON member to append to a request; every test that appends it also writes signature.jpg
     * and agreement.txt into the request folder.
     */
    private static final String SIGNED = "\"signatureImageFileModel\": {\"path\": \"signature.jpg\"}";

    /**
     * JUnit gives each test a fresh temporary folder here; most tests put the request, its images
     * and the out/ folder inside it.
     */
    @TempDir
    Path dir;

    @Test
    void councilRequestHasEverySectionInOrderAndNumberedPages() throws IOException {
        // The overview is 300 × 400, so its page of its own at A4 width (about 595.3 points) must
        // be about 793.7 points high, as checked at the end.
        jpegs(dir, 300, 400, "overview.jpg");
        // These 40 × 30 images give a full-width page of about 446.5 points, three quarters of the
        // width.
        jpegs(dir, 40, 30, "point.jpg", "detail.jpg", "lesion.jpg", "signature.jpg");
        Files.writeString(dir.resolve("agreement.txt"), "Ich bin einverstanden.");
        String pdf = make(new EDermaJsonPdfMaker(FONT, FONT_BOLD), dir, request("council", """
                "caseNumber": "F-17", "department": {"name": "Dermatologie", "phoneNumber": "123"},
                "reportAnswers": [
                  %s, %s, %s, %s,
                  %s],
                "bodyMapPointsOverviewImage": {"path": "overview.jpg", "imageDescription": "Übersicht"},
                "bodyMapPoints": [{"previewImage": {"path": "point.jpg", "imageDescription": "Vorschau"},
                  "images": [{"path": "detail.jpg", "imageDescription": "Detailbild"}]}],
                """.formatted(
                answer(3, 2, "Beschwerden", "\"selectedMultipleChoiceAnswers\": [{\"answer\": \"Juckreiz\"}]"),
                answer(1, 3, "Schmerzen", "\"selectedOption\": 0"),
                answer(2, 4, "Blutung", "\"selectedOption\": 1"),
                answer(4, 1, "Fotos", "\"selectedOption\": 0"),
                answer(5, 1, "Läsion", "\"selectedOption\": 1, \"imageFileModels\": [{\"path\": \"lesion.jpg\"}]"))
                + SIGNED));

        try (PDDocument document = Loader.loadPDF(new File(pdf))) {
            List<String> pages = pageTexts(document);
            // The answers are given in sortOrder 3, 1, 2, 4, 5 but must come out renumbered 1 to 5
            // by sortOrder. Here type 3 shows option 0 as "Ja." and option 1 as "Nein.", type 4
            // shows option 0 as "Keine.", and a type 2 choice is listed with a dash.
            assertInOrder(String.join("", pages), "Karteinummer", "Vorname:", "Jürgen", "Dr. Schmidt",
                    "Geschlecht:", "Männlich", "Konsilanfrage", "Priorität: Cito", "Erstvorstellung: Nein",
                    "Datum:", "Fallnummer: F-17", "Abteilung: Dermatologie", "Durchwahl: 123", "Befund",
                    "1. Schmerzen", "Ja.", "2. Blutung", "Nein.", "3. Beschwerden", "- Juckreiz", "4. Fotos",
                    "Keine.", "5. Läsion", "Antwort 5", "Körperstempel", "Übersicht", "Körperstelle 1",
                    "Vorschau", "Detailbild", "Einverständniserklärung", "Ich bin einverstanden.",
                    "Patientenunterschrift bzw. Unterschrift des gesetzlichen Vertreters");
            // Page index 1 is the second page: the type 1 answer with an image starts a new page
            // instead of following the other answers.
            assertTrue(pages.get(1).startsWith("5. Läsion"), "a type-1 answer with images has a page of its own");
            assertEquals(8, pages.size());
            // The footer of each page must carry its 1-based number and the total, for example
            // "Seite 3 von 8" on index 2.
            for (int i = 0; i < pages.size(); i++) {
                assertTrue(pages.get(i).contains("Seite " + (i + 1) + " von 8"), pages.get(i));
            }
            // The overview and the preview come again, each on a page of its own at full page width.
            float width = PDRectangle.A4.getWidth();
            // Pages at index 6 and 7 are the last two: the overview and then the one point
            // preview, each sized so that the image fills the A4 width.
            assertEquals(width * 4 / 3, document.getPage(6).getMediaBox().getHeight(), 0.01);
            assertEquals(width * 3 / 4, document.getPage(7).getMediaBox().getHeight(), 0.01);
            // No logo was added, so the preview page must draw exactly one image.
            assertEquals(1, imageMatrices(document.getPage(7)).size());
        }
    }

    @Test
    void woundReportHasRegionSectionsAndNoCouncilParts() throws IOException {
        jpegs(dir, 40, 30, "overview.jpg", "point.jpg");
        String points = "";
        // The last point leaves out the region key entirely, so a point without a region is
        // covered too.
        for (String region : new String[] {"2", "1", "9", "3", "8", null}) {
            points += (points.isEmpty() ? "" : ", ") + "{" + (region == null ? "" : "\"region\": " + region + ", ")
                    + "\"previewImage\": {\"path\": \"point.jpg\", \"imageDescription\": \"\"}, \"images\": []}";
        }
        String pdf = make(new EDermaJsonPdfMaker(new File(FONT), new File(FONT_BOLD)), dir, request("woundReport", """
                "reportAnswers": [
                  %s, %s, %s, %s, %s],
                "bodyMapPointsOverviewImage": {"path": "overview.jpg", "imageDescription": "Übersicht"},
                "bodyMapPoints": [%s]
                """.formatted(answer(2, 0, "Größe", "\"region\": 3"), answer(1, 0, "Ort", "\"region\": 7"),
                answer(1, 0, "Tiefe", "\"region\": 3"), answer(1, 0, "Rötung", "\"region\": 1"),
                answer(1, 0, "Rand", "\"region\": 8"), points)));

        try (PDDocument document = Loader.loadPDF(new File(pdf))) {
            List<String> pages = pageTexts(document);
            String text = String.join("", pages);
            assertInOrder(text, "Dokumentation", "Wunddokumentation", "Steiß", "Schulterblätter",
                    "Sonstige Körperregion", "Fersen", "Sonstige Körperregion 2", "Körperregion 3",
                    "Dekubitusdokumentation");
            for (String absent : new String[] {"Konsilanfrage", "Befund", "Körperstempel", "Übersicht", "Einverständnis"}) {
                assertFalse(text.contains(absent), absent);
            }
            // The search cannot run past the end, because the assertInOrder call above has already
            // found "Dekubitusdokumentation".
            int decubitus = 0;
            while (!pages.get(decubitus).contains("Dekubitusdokumentation")) {
                decubitus++;
            }
            // The pages that follow show one region per page, ordered by region (1, 3, 7, 8 in the
            // answers). Numbering starts at 1 again within each region, and within a region
            // answers follow sortOrder, so Tiefe (1) comes before Größe (2).
            assertInOrder(pages.get(decubitus), "Dekubitusdokumentation", "Schulterblätter", "1. Rötung");
            assertInOrder(pages.get(decubitus + 1), "Fersen", "1. Tiefe", "2. Größe");
            assertInOrder(pages.get(decubitus + 2), "Sonstige Körperregion", "1. Ort");
            assertInOrder(pages.get(decubitus + 3), "Sonstige Körperregion 2", "1. Rand");
        }
    }

    @Test
    void anotherTypeIsADocumentationWithoutCouncilOrWoundSections() throws IOException {
        jpegs(dir, 40, 30, "overview.jpg", "point.jpg");
        // Any type other than council or woundReport, "photo" here, gets the plain documentation
        // layout: points show their previews but no "Körperstelle" headings.
        String pdf = make(new EDermaJsonPdfMaker(FONT, FONT_BOLD), dir, request("photo", """
                "bodyMapPointsOverviewImage": {"path": "overview.jpg", "imageDescription": "Übersicht"},
                "bodyMapPoints": [{"previewImage": {"path": "point.jpg", "imageDescription": "Vorschau"}, "images": []}]
                """));

        try (PDDocument document = Loader.loadPDF(new File(pdf))) {
            String text = String.join("", pageTexts(document));
            assertInOrder(text, "Patientendaten:", "Dokumentation", "Körperstempel", "Übersicht", "Vorschau");
            for (String absent : new String[] {"Konsilanfrage", "Befund", "Körperstelle", "Wunddokumentation",
                    "Dekubitusdokumentation", "Einverständnis"}) {
                assertFalse(text.contains(absent), absent);
            }
        }
    }

    @Test
    void anExistingLogoIsDrawnFortyPointsHighOnPageOneAndAMissingOneChangesNothing() throws IOException {
        jpegs(dir, 80, 60, "logo.jpg");
        // There are three cases: no logo, a logo path that does not exist, and a real 80 × 60
        // JPEG. Only the last may draw an image.
        for (String logo : new String[] {null, "missing.jpg", "logo.jpg"}) {
            EDermaJsonPdfMaker maker = new EDermaJsonPdfMaker(FONT, FONT_BOLD);
            if (logo != null) {
                maker.addLogo(dir.resolve(logo).toString());
            }
            // With no overview image the first page draws nothing else, so any image found on it
            // is the logo.
            String pdf = make(maker, dir, request("photo", "\"bodyMapPointsOverviewImage\": null"));

            try (PDDocument document = Loader.loadPDF(new File(pdf))) {
                List<Matrix> images = imageMatrices(document.getPage(0));
                assertEquals("logo.jpg".equals(logo) ? 1 : 0, images.size(), String.valueOf(logo));
                if (!images.isEmpty()) {
                    // A Y scaling of 40 means the logo is drawn 40 points high; a translation
                    // above 700 on an A4 page about 842 points tall puts it near the top.
                    assertEquals(40, images.get(0).getScalingFactorY(), 0.01);
                    assertTrue(images.get(0).getTranslateY() > 700, "the logo sits at the top");
                }
            }
        }
    }

    @Test
    void outputFileIsNamedAfterThePatientInACreatedFolder() throws IOException {
        // The names are chosen to test how file names are built: "Weiß-O'Neil" must become
        // "Weiss-ONeil" and "Ähä Öhö Ühü" must become "AehaeOehoeUehue". So ß turns into ss,
        // umlauts into ae, oe and ue, apostrophes and spaces are dropped, and hyphens are kept.
        String json = request("photo", "\"bodyMapPointsOverviewImage\": null")
                .replace("Müller", "Weiß-O'Neil").replace("Jürgen", "Ähä Öhö Ühü");
        Files.writeString(dir.resolve("request.json"), json);
        // One destination is a nested folder that does not exist yet, and one ends in a separator.
        // In both cases the result must lie directly inside the folder, with exactly one separator
        // before the name.
        for (String destination : new String[] {"new" + File.separator + "folder", "other" + File.separator}) {
            String folder = dir.resolve(destination) + File.separator;
            String pdf = new EDermaJsonPdfMaker(FONT, FONT_BOLD).makePDF(dir.resolve("request.json").toString(),
                    dir + File.separator + destination);

            assertTrue(pdf.startsWith(folder), pdf);
            // After the last name and the first name come an underscore, exactly 15 digits and
            // ".pdf".
            assertTrue(pdf.substring(folder.length()).matches("Weiss-ONeil_AehaeOehoeUehue_\\d{15}\\.pdf"), pdf);
            assertTrue(new File(pdf).isFile(), pdf);
        }
    }

    @Test
    void parseThrowsOnTextThatIsNotJson() throws IOException {
        EDermaJsonPdfMaker maker = new EDermaJsonPdfMaker(new File(FONT), new File(FONT_BOLD));
        // The JSON stops after "patient":, so parsing must fail with an IOException rather than
        // return a partial result.
        assertThrows(IOException.class, () -> maker.parse("{\"patient\": "));
    }

    @Test
    void aBareSourceFileNameIsResolvedAgainstTheCurrentFolder() throws IOException {
        // Surefire runs the tests in target/test-run (pom.xml), so the request is written there.
        Path current = Paths.get("").toAbsolutePath();
        // The signature and agreement are also put in the current folder, because a bare request
        // name makes that folder the base for the request's own relative paths.
        jpegs(current, 40, 30, "signature.jpg");
        Files.writeString(current.resolve("agreement.txt"), "Einverstanden.");
        String json = request(null, "\"reportAnswers\": [], \"bodyMapPointsOverviewImage\": null, " + SIGNED);
        Files.writeString(current.resolve("request.json"), json);

        // The same JSON is rendered once from the bare name and once from a full path in the same
        // folder. Equal page texts show that both resolve to the same files, and that a request
        // without a type still gets the agreement text.
        String bare = new EDermaJsonPdfMaker(FONT, FONT_BOLD).makePDF("request.json", dir.toString());
        String full = make(new EDermaJsonPdfMaker(FONT, FONT_BOLD), current, json);
        try (PDDocument fromBare = Loader.loadPDF(new File(bare)); PDDocument fromFull = Loader.loadPDF(new File(full))) {
            assertEquals(pageTexts(fromFull), pageTexts(fromBare));
            assertTrue(String.join("", pageTexts(fromBare)).contains("Einverstanden."));
        }
    }

    @Test
    void anImagePathOutsideTheRequestFolderThrows() throws IOException {
        jpegs(dir, 40, 30, "outside.jpg");
        Path request = Files.createDirectory(dir.resolve("request"));
        // The overview path climbs out of the request folder to an image that does exist. The
        // maker must refuse it with an IOException rather than read it.
        assertThrows(IOException.class, () -> make(new EDermaJsonPdfMaker(FONT, FONT_BOLD), request, request("photo",
                "\"bodyMapPointsOverviewImage\": {\"path\": \"../outside.jpg\", \"imageDescription\": \"\"}, \"bodyMapPoints\": []")));
    }

    @Test
    void textPastTheLowerBoundAndAHeadingWithoutRoomForItsImagesGoOnTheNextPage() throws IOException {
        jpegs(dir, 40, 30, "signature.jpg");
        Files.writeString(dir.resolve("agreement.txt"), "Einverstanden.");
        String lines = "";
        for (int i = 1; i <= 20; i++) {
            // Inside the Java string "\\n" is a backslash and an n, which the JSON reader turns
            // into a line break, so each answer text gets real lines.
            lines += "Zeile " + i + "\\n";
        }
        // Answer 2 has images (an empty list), so its heading keeps room for one image below it.
        String pdf = make(new EDermaJsonPdfMaker(FONT, FONT_BOLD), dir, request(null, """
                "reportAnswers": [%s, %s, %s], "bodyMapPointsOverviewImage": null, %s
                """.formatted(answer(1, 0, "Erste", "").replace("Antwort 1", lines),
                answer(2, 0, "Zweite", "\"imageFileModels\": []"),
                answer(3, 0, "Dritte", "").replace("Antwort 3", lines + lines + lines), SIGNED)));

        try (PDDocument document = Loader.loadPDF(new File(pdf))) {
            List<String> pages = pageTexts(document);
            assertTrue(pages.get(0).contains("Zeile 20"));
            // Answer 1's twenty lines fit on page 1. Answer 2 has an image list, so its heading
            // must leave room for an image below it; without that room it moves to the top of page
            // 2 even though the list is empty.
            assertTrue(pages.get(1).startsWith("2. Zweite"), pages.get(1));
            // Answer 3 has sixty lines, more than the rest of page 2 holds, so the text carries on
            // at the top of page 3.
            assertTrue(pages.get(2).startsWith("Zeile "), "the long answer goes on: " + pages.get(2));
        }
    }

    @Test
    void exifOrientedImagesAreDrawnUprightAsAViewerShowsThem() throws IOException {
        // The JPEGs are stored 30 × 20 with their top-left quarter red; a viewer shows orientation 5
        // with that corner top left, 6 top right and 8 bottom left, 20 wide and 30 high.
        for (int orientation : new int[] {5, 6, 8}) {
            Path folder = Files.createDirectory(dir.resolve("o" + orientation));
            try (InputStream in = getClass().getResourceAsStream("/orientation" + orientation + ".jpg")) {
                Files.copy(in, folder.resolve("oriented.jpg"));
            }
            String pdf = make(new EDermaJsonPdfMaker(FONT, FONT_BOLD), folder, request("photo",
                    "\"bodyMapPointsOverviewImage\": {\"path\": \"oriented.jpg\", \"imageDescription\": \"\"}, \"bodyMapPoints\": []"));

            try (PDDocument document = Loader.loadPDF(new File(pdf))) {
                // Drawn in line under "Körperstempel", then again on a page of its own.
                for (int page : new int[] {1, document.getNumberOfPages() - 1}) {
                    Matrix matrix = imageMatrices(document.getPage(page)).get(0);
                    // Three corners of a rectangle span it; (0, 1) is the stored top-left corner.
                    Point2D.Float[] c = {matrix.transformPoint(0, 0), matrix.transformPoint(1, 0), matrix.transformPoint(0, 1)};
                    // The bounding box of the three mapped corners gives the drawn image's left,
                    // bottom, width and height, whatever rotation or mirroring the matrix applies.
                    float left = Math.min(Math.min(c[0].x, c[1].x), c[2].x);
                    float bottom = Math.min(Math.min(c[0].y, c[1].y), c[2].y);
                    float width = Math.max(Math.max(c[0].x, c[1].x), c[2].x) - left;
                    float height = Math.max(Math.max(c[0].y, c[1].y), c[2].y) - bottom;
                    String at = "orientation " + orientation + ", page " + page;
                    assertEquals(page == 1 ? 60 : 0, left, 0.5, at);
                    // A ratio of 1.5 means the image is drawn 20 wide and 30 high, upright as a
                    // viewer shows it, not as stored (30 × 20).
                    assertEquals(1.5, height / width, 0.02, at);
                    // c[2] is where the red stored top-left corner lands. For orientation 6 it
                    // must be on the right edge, for 8 on the bottom edge, and for 5 at the top
                    // left.
                    assertEquals(orientation == 6 ? left + width : left, c[2].x, 0.5, at);
                    assertEquals(orientation == 8 ? bottom : bottom + height, c[2].y, 0.5, at);
                }
            }
        }
    }

    @Test
    void emptyCaseNumberAndDepartmentNameAreLeftOut() throws IOException {
        jpegs(dir, 40, 30, "signature.jpg");
        Files.writeString(dir.resolve("agreement.txt"), "Einverstanden.");
        // Empty strings for the case number and the department name must drop those lines. The
        // phone number, which is not empty, must still appear.
        String pdf = make(new EDermaJsonPdfMaker(FONT, FONT_BOLD), dir, request("council",
                "\"caseNumber\": \"\", \"department\": {\"name\": \"\", \"phoneNumber\": \"0815\"}, "
                + "\"reportAnswers\": [], \"bodyMapPointsOverviewImage\": null, " + SIGNED));

        try (PDDocument document = Loader.loadPDF(new File(pdf))) {
            String text = String.join("", pageTexts(document));
            assertFalse(text.contains("Fallnummer"), text);
            assertFalse(text.contains("Abteilung"), text);
            assertTrue(text.contains("Durchwahl: 0815"), text);
        }
    }

    /** A request of the given type (none when null) with a patient and a user, then the fields given. */
    private static String request(String type, String fields) {
        // The type member, when given, goes first and the caller's fields go last, just before the
        // closing brace. Fields must therefore be JSON members with no trailing comma. Birthday
        // and request date are both 0.
        return """
                {%s"patient": {"cardNumber": "4711", "firstName": "Jürgen", "lastName": "Müller", "gender": "male",
                  "birthday": 0, "street": "Hauptstraße", "streetNumber": "1", "zipCode": "10115", "city": "Berlin"},
                 "user": {"name": "Dr. Schmidt", "street": "Klinikweg", "streetNumber": "2", "zipCode": "10117", "city": "Berlin"},
                 "priority": "cito", "firstContact": false, "requestDate": 0, %s}
                """.formatted(type == null ? "" : "\"type\": \"" + type + "\", ", fields);
    }

    /** A report answer whose text is "Antwort sortOrder", with the fields given; imageFileModels is null unless they name it. */
    private static String answer(int sortOrder, int type, String question, String fields) {
        // For example, answer(1, 3, "Schmerzen", "\"selectedOption\": 0") adds "imageFileModels":
        // null, "selectedOption": 0. When fields names imageFileModels, it is used as given and no
        // null is added.
        return "{\"reportQuestion\": {\"question\": \"" + question + "\", \"type\": " + type + ", \"sortOrder\": "
                + sortOrder + "}, \"answerText\": \"Antwort " + sortOrder + "\", " + (fields.contains("imageFileModels")
                ? fields : "\"imageFileModels\": null" + (fields.isEmpty() ? "" : ", " + fields)) + "}";
    }

    /** Writes the request into the folder and makes its PDF in the folder's out/. */
    private static String make(EDermaJsonPdfMaker maker, Path folder, String json) throws IOException {
        // Any earlier request.json in the folder is overwritten, so repeated calls in one folder
        // each render the latest JSON.
        Files.writeString(folder.resolve("request.json"), json);
        return maker.makePDF(folder.resolve("request.json").toString(), folder.resolve("out").toString());
    }

    private static void jpegs(Path folder, int width, int height, String... names) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Filling only the top-left quarter with the default graphics colour keeps the image from
        // being one flat colour. The same image is then written under every name given.
        image.getGraphics().fillRect(0, 0, width / 2, height / 2);
        for (String name : names) {
            ImageIO.write(image, "jpg", folder.resolve(name).toFile());
        }
    }

    private static List<String> pageTexts(PDDocument document) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        // Sorting by position gives the text in reading order on the page, not in the order the
        // content stream writes it, so assertInOrder checks the layout.
        stripper.setSortByPosition(true);
        List<String> pages = new ArrayList<>();
        // The stripper counts pages from 1, so list index i - 1 holds page i.
        for (int i = 1; i <= document.getNumberOfPages(); i++) {
            stripper.setStartPage(i);
            stripper.setEndPage(i);
            pages.add(stripper.getText(document));
        }
        return pages;
    }

    /** The transformation matrix of each image that the page draws. */
    private static List<Matrix> imageMatrices(PDPage page) throws IOException {
        List<Matrix> matrices = new ArrayList<>();
        // Only the cm, q and Q operators are registered, which is enough to track the current
        // transformation matrix through nesting. Do is not registered, so forms are not entered
        // and each Do is counted once.
        PDFStreamEngine engine = new PDFStreamEngine() {
            {
                addOperator(new Concatenate(this));
                addOperator(new Save(this));
                addOperator(new Restore(this));
            }

            @Override
            protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                if ("Do".equals(operator.getName())) {
                    // The matrix is cloned because the graphics state keeps changing as later
                    // operators run; a bare reference would end up showing the final state.
                    matrices.add(getGraphicsState().getCurrentTransformationMatrix().clone());
                }
                super.processOperator(operator, operands);
            }
        };
        engine.processPage(page);
        return matrices;
    }

    private static void assertInOrder(String text, String... parts) {
        // Each part is searched for only after the end of the previous match. For example,
        // "Sonstige Körperregion 2" must occur after the earlier "Sonstige Körperregion" match,
        // not inside it.
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            assertTrue(at >= 0, "\"" + part + "\" after position " + from + " in:\n" + text);
            from = at + part.length();
        }
    }
}
