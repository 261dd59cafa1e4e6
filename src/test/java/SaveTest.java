/*
 * Robolectric tests for the two save methods. savePicoDiagnosticLog takes the log as JSON text,
 * and savePracticeMidi takes MIDI bytes as Base64 plus a name. Each save opens a picker, and a
 * picker stub line then either chooses a file in a temporary directory or cancels. The output of
 * that line shows the picker's title and type and the saved flag, and the test reads the written
 * file back. Further tests check the refusals for bad input, that only one picker can be open at a
 * time, and that no take stays staged in the cache directory.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
  /**
   * The format field is the one value checked beyond size and JSON syntax.
   */
  private static final String LOG = "{\"format\":\"cadensa-pico-diagnostics-v1\",\"events\":[144,60,100]}";
  /**
   * ISO_8859_1 turns every character, including each octal escape, into exactly one byte, which
   * gives 26 bytes.
   */
  private static final byte[] TAKE = "MThd\0\0\0\6\0\0\0\1\0\140MTrk\0\0\0\4\0\377\57\0".getBytes(StandardCharsets.ISO_8859_1);
  private final WebPage page = new WebPage();
  private Path saved;

  @Before
  public void start() throws Exception {
    page.open();
    // A new directory for each test, so files saved by earlier tests cannot be read back by
    // mistake.
    saved = Files.createTempDirectory("saved");
  }

  @After
  public void close() {
    page.close();
  }

  private String saveLog(String json) throws Exception {
    // JSONObject.quote puts the log into the options as one quoted, escaped string.
    return String.join("\n", page.call("savePicoDiagnosticLog", "{json:" + JSONObject.quote(json) + "}"));
  }

  private String saveTake(byte[] bytes, String name) throws Exception {
    // NO_WRAP keeps the Base64 on one line so it fits inside the quoted option.
    return String.join("\n", page.call("savePracticeMidi",
        "{base64:'" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "',name:'" + name + "'}"));
  }

  private String pick(String file) throws Exception {
    return String.join("\n", page.line("{stub:'picker',file:'" + saved.resolve(file) + "'}"));
  }

  private boolean nothingStaged() {
    // File.list gives null when it cannot list the directory, and that case also counts as nothing
    // staged.
    String[] staged = RuntimeEnvironment.getApplication().getCacheDir().list((dir, name) -> name.startsWith("cadensa-midi-"));
    return staged == null || staged.length == 0;
  }

  @Test
  public void savesThePicoLogWhereTheUserPicks() throws Exception {
    saveLog(LOG);
    String out = pick("log.json");
    // The title is cadensa-pico-log- followed by digits and .json. The slash in the type appears
    // escaped in the JSON text, and (?s) lets .* run across the newlines that follow.
    assertTrue(out, out.matches("(?s)\\{\"picker\":\\{\"title\":\"cadensa-pico-log-\\d+\\.json\",\"type\":\"application\\\\/json\"}}.*"));
    assertThat(out, containsString("\"data\":{\"saved\":true}"));
    assertEquals(LOG, Files.readString(saved.resolve("log.json")));
  }

  @Test
  public void savesThePracticeTakeWhereTheUserPicksAndDropsTheStagedCopy() throws Exception {
    saveTake(TAKE, "My take 1");
    String out = pick("take.mid");
    // Spaces in the name become hyphens and .mid is added. A name that already ends in .mid, like
    // first.mid below, keeps it unchanged.
    assertThat(out, containsString("{\"picker\":{\"title\":\"My-take-1.mid\",\"type\":\"audio\\/midi\"}}"));
    assertThat(out, containsString("\"data\":{\"saved\":true}"));
    assertArrayEquals(TAKE, Files.readAllBytes(saved.resolve("take.mid")));
    assertTrue(nothingStaged());
  }

  @Test
  public void logsThatAreMissingTooLargeNotJsonOrOfAnotherFormatAreRefused() throws Exception {
    // A missing json option gets the same size refusal as 200,001 characters, so no more than
    // 200,000 are accepted.
    assertThat(String.join("", page.call("savePicoDiagnosticLog", "{}")), containsString("Invalid Pico log size."));
    assertThat(saveLog(" ".repeat(200_001)), containsString("Invalid Pico log size."));
    assertThat(saveLog("{format:"), containsString("Invalid Pico log JSON."));
    assertThat(saveLog("{\"format\":\"other\"}"), containsString("Not a Cadensa Pico diagnostic log."));
  }

  @Test
  public void takesThatAreTooLargeOrNotMidiAreRefused() throws Exception {
    assertThat(saveTake(new byte[2_100_003], "big"), containsString("MIDI file is too large to export here."));
    // Only the first 21 of the 26 bytes are kept.
    assertThat(saveTake(Arrays.copyOf(TAKE, 21), "short"), containsString("Not a MIDI performance file."));
    byte[] riff = TAKE.clone();
    // Changing the first byte breaks the MThd header.
    riff[0] = 'R';
    assertThat(saveTake(riff, "riff"), containsString("Not a MIDI performance file."));
    // Refused takes leave no staged copy behind.
    assertTrue(nothingStaged());
  }

  @Test
  public void onlyOnePickerShowsAndACancelSavesNothing() throws Exception {
    saveTake(TAKE, "first.mid");
    // The first save's picker is still open, so the other kind of save and a second take are both
    // refused.
    assertThat(saveLog(LOG), containsString("Finish the current file save first."));
    assertThat(saveTake(TAKE, "second"), containsString("Finish the current file save first."));
    String out = String.join("\n", page.line("{stub:'picker',cancel:true}"));
    assertThat(out, containsString("\"title\":\"first.mid\""));
    // Cancelling answers the first save with saved false and removes its staged copy. After that a
    // new save can open a picker again.
    assertThat(out, containsString("\"data\":{\"saved\":false}"));
    assertTrue(nothingStaged());
    saveLog(LOG);
    assertThat(String.join("\n", page.line("{stub:'picker',cancel:true}")), containsString("\"data\":{\"saved\":false}"));
  }
}
