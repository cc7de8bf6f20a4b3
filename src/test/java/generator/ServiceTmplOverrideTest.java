/*
 * Checks the Java source that one generator run writes from the example model, with each test
 * asserting expected fragments of one generated service class. A class-level setup maps every
 * output slot to its own subfolder of a temporary folder, runs the generator once and stops the
 * class unless the run succeeds. Each test then reads a file from that shared output, folds its
 * white space and checks for substrings. Tests only read the output, so they can run in any order
 * once the setup has run.
 */
package generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sculptor.generator.SculptorGeneratorResult;
import org.sculptor.generator.SculptorGeneratorRunner;
import org.sculptor.generator.util.OutputSlot;

/** Runs Sculptor's generator, which loads the override by itself, over the example model. */
public class ServiceTmplOverrideTest {
    /** Fresh each run: Sculptor does not overwrite what it writes to the TO_SRC slot. */
    @ClassRule
    public static final TemporaryFolder OUT = new TemporaryFolder(new File("target"));
    /**
     * Package folder of the generated service implementations, relative to a slot folder; the
     * trailing slash lets a class name be appended directly.
     */
    private static final String SERVICEIMPL = "org/example/library/media/serviceimpl/";

    /**
     * Runs once before any test; the class rule has already created the temporary folder by then
     * and deletes it after the last test.
     */
    @BeforeClass
    public static void generate() {
        Properties properties = new Properties();
        for (OutputSlot slot : OutputSlot.values()) {
            // The same slot string forms both the property key suffix and the subfolder name, so
            // generated() can find a file under slot + "/".
            properties.setProperty("outputSlot.path." + slot, new File(OUT.getRoot(), slot.toString()).getPath());
        }
        SculptorGeneratorResult result = SculptorGeneratorRunner.run(
                new File("example/src/main/resources/model.btdesign"), properties);
        // The issue list is the failure message, so a failed run shows the generator's own errors,
        // and every test in the class fails with it.
        assertEquals(result.getIssues().toString(), SculptorGeneratorResult.Status.SUCCESS, result.getStatus());
    }

    /** The generated file with its white space folded to single blanks. */
    private static String generated(OutputSlot slot, String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(OUT.getRoot(), slot + "/" + SERVICEIMPL + name + ".java").toPath());
        // Folding makes assertions independent of line breaks and indentation: "import
        // java.util.Objects;\n    import java.util.Set;" becomes "import java.util.Objects; import
        // java.util.Set;".
        return new String(bytes, StandardCharsets.UTF_8).replaceAll("\\s+", " ");
    }

    @Test
    public void gapServiceGetsAbstractImplBaseWithoutGapOperations() throws IOException {
        String base = generated(OutputSlot.TO_GEN_SRC, "LibraryServiceImplBase");
        assertTrue(base.contains("import java.util.Objects; import java.util.Set;"));
        assertTrue(base.contains("* Generated base class for implementation of LibraryService."));
        // The Spring annotation is expected inside the doc comment, hence the leading "* ", not as
        // an annotation on the class.
        assertTrue(base.contains("* @org.springframework.stereotype.Service(\"libraryService\")"));
        assertTrue(base.contains("public abstract class LibraryServiceImplBase implements LibraryService {"));
        // The gap operation greet has no body in the base class; it appears only in the TO_SRC
        // subclass.
        assertFalse(base.contains("greet("));
        assertFalse(base.contains("@Subscribe"));
    }

    @Test
    public void noGapServiceGetsImplWithSpringAndWebServiceAnnotations() throws IOException {
        String impl = generated(OutputSlot.TO_GEN_SRC, "CatalogServiceImpl");
        assertTrue(impl.contains("import java.util.Objects; import java.util.Set;"));
        assertTrue(impl.contains("* Implementation of CatalogService. */ @Service(\"catalogService\") @WebService("));
        assertTrue(impl.contains("public class CatalogServiceImpl implements CatalogService {"));
        // Without a gap class, only the single implementation is generated and no Base file is
        // written.
        assertFalse(new File(OUT.getRoot(), OutputSlot.TO_GEN_SRC + "/" + SERVICEIMPL + "CatalogServiceImplBase.java").exists());
    }

    @Test
    public void subscribingServiceGetsSubscribeAnnotation() throws IOException {
        String base = generated(OutputSlot.TO_GEN_SRC, "PersonServiceImplBase");
        assertTrue(base.contains("@Subscribe(topic = \"mediaTopic\") public abstract class PersonServiceImplBase"));
    }

    @Test
    public void repositoryDelegateAssignsAllAndReturnsIt() throws IOException {
        String base = generated(OutputSlot.TO_GEN_SRC, "LibraryServiceImplBase");
        // Matches the whole sequence: marker comments, delegation doc, signature, then the
        // repository result bound to the local "all".
        assertTrue(base.contains("/** new change */ /** * Delegates to {@link "
                + "org.example.library.media.domain.MediaRepository#findById} */ "
                + "public Media findMediaById(ServiceContext ctx, Long id) throws MediaNotFoundException { "
                + "/** delegate */ /** else */ Media all = mediaRepository.findById(id);"));
        // The use of "all" is present only as a commented-out line.
        assertTrue(base.contains("// org.example.library.media.domain.Media temp = all;"));
        assertTrue(base.contains("return all; }"));
    }

    @Test
    public void repositoryDelegateReturningListLoopsOverAll() throws IOException {
        String base = generated(OutputSlot.TO_GEN_SRC, "LibraryServiceImplBase");
        assertTrue(base.contains("public List<Media> findAllMedia(ServiceContext ctx) { "
                + "/** delegate */ /** else */ List<Media> all = mediaRepository.findAll();"));
        // For a list result, the commented-out line becomes a loop header instead of a single
        // assignment.
        assertTrue(base.contains("// for ( Media temp : all ) {"));
    }

    @Test
    public void voidRepositoryDelegateOfResultOperationSavesAndReturnsParameter() throws IOException {
        String base = generated(OutputSlot.TO_GEN_SRC, "LibraryServiceImplBase");
        // The repository call returns nothing, but the operation returns Media, so the parameter
        // itself is returned through temp.
        assertTrue(base.contains("public Media removeMedia(ServiceContext ctx, Media media) { /** delegate */ "
                + "/* This is a special case which is used for save operations, when rcp nature */ "
                + "mediaRepository.delete(media); Media temp = media; return temp; }"));
    }

    @Test
    public void serviceDelegateCallsOtherService() throws IOException {
        String base = generated(OutputSlot.TO_GEN_SRC, "LibraryServiceImplBase");
        assertTrue(base.contains("/** new change */ /** * Delegates to {@link "
                + "org.example.library.media.serviceapi.PersonService#findPerson} */ "
                + "public Person findPerson(ServiceContext ctx, Long id) throws PersonNotFoundException { "
                + "/** service delegate */ return personService.findPerson(ctx, id); }"));
    }

    @Test
    public void operationWithoutDelegateIsStubInGapSubclass() throws IOException {
        // The stub is written to TO_SRC, the slot that is not overwritten, so a maintainer
        // replaces the throw by hand.
        String impl = generated(OutputSlot.TO_SRC, "LibraryServiceImpl");
        assertTrue(impl.contains("/** new change */ public String greet(ServiceContext ctx, String name) { "
                + "// TODO Auto-generated method stub "
                + "throw new UnsupportedOperationException(\"greet not implemented\"); }"));
    }

    @Test
    public void voidDelegatesReturnNothing() throws IOException {
        String base = generated(OutputSlot.TO_GEN_SRC, "LibraryServiceImplBase");
        // Cuts the text from the deleteMedia signature up to the next operation's marker, so the
        // check for "return" covers only this method; a missing signature or marker makes indexOf
        // return -1 and substring throw.
        String deleteMedia = base.substring(base.indexOf("public void deleteMedia("));
        deleteMedia = deleteMedia.substring(0, deleteMedia.indexOf("/** new change */"));
        assertTrue(deleteMedia.contains("{ /** delegate */ /** else */ mediaRepository.delete(entity);"));
        assertFalse(deleteMedia.contains("return"));
        String person = generated(OutputSlot.TO_GEN_SRC, "PersonServiceImplBase");
        // The other service's void delegate calls through without a return statement.
        assertTrue(person.contains("/** service delegate */ libraryService.deleteMedia(ctx, entity); }"));
    }
}
