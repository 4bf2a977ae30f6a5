import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import at.gv.brz.zo.emcs.fallback.report.ReportUtils;

/**
 * Renders the FB801 fallback document of an FB801 message: FB801Example message.xml report.pdf
 */
public class FB801Example {

    public static void main(String[] args) throws Exception {
        String xml = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        File pdf = new File(args.length > 1 ? args[1] : "fb801.pdf");

        ReportUtils.writeToFile(ReportUtils.generate(xml), pdf);
        System.out.println("Written: " + pdf);
    }
}
