import com.dalmeto.ederma.EDermaJsonPdfMaker;

/**
 * Makes one PDF from a request JSON.
 * Usage: java -cp "target/classes:target/dependency/*" example/MakePdf.java REQUEST_JSON DESTINATION_FOLDER [LOGO_JPEG]
 */
public class MakePdf {
    public static void main(String[] args) throws Exception {
        EDermaJsonPdfMaker maker = new EDermaJsonPdfMaker(
                "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf");
        if (args.length > 2) {
            maker.addLogo(args[2]);
        }
        System.out.println(maker.makePDF(args[0], args[1]));
    }
}
