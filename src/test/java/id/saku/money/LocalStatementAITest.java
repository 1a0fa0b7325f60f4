/*
 * Drives the LocalStatementAI plugin through the running MainActivity's bridge, calling its
 * methods as the web page would and collecting its modelProgress events. setUp describes a
 * supported phone and serves a small model file from a local StaticFileServer, which the app
 * reaches through the saku.modelUrl system property. Between calls, phone() changes the reported
 * ABIs, RAM and free storage, and installModel() puts a full-size file where the plugin looks for
 * the model. Together these move the plugin between its missing, downloading and installed states.
 * tearDown stops the server and the activity and clears the property.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Build;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import stubs.StaticFileServer;

@RunWith(RobolectricTestRunner.class)
public class LocalStatementAITest {
    /**
     * The size the plugin reports as modelBytes; installModel makes the model file exactly this
     * long.
     */
    private static final long MODEL_BYTES = 497_516_544L;
    private ActivityController<MainActivity> app;
    private TestSupport.WebApp web;
    private StaticFileServer host;
    private File model;

    @Before
    public void setUp() throws Exception {
        // 64-bit ARM, 6,000,000,000 bytes of RAM and 1,000,000,000 bytes free: the values the
        // support checks are expected to pass.
        phone(new String[] {"arm64-v8a"}, 6_000_000_000L, 1_000_000_000L);
        File hosted = Files.createTempDirectory("models").toFile();
        // Past 2 MiB, so at least one "downloading" event fires whatever the read sizes.
        Files.write(new File(hosted, "model.litertlm").toPath(), new byte[2_300_000]);
        host = new StaticFileServer(hosted, false);
        // The plugin downloads from this property's address, so the download tests fetch the file
        // written above, which the checksum test expects to be rejected.
        System.setProperty("saku.modelUrl", host.url() + "/model.litertlm");
        app = TestSupport.startApp();
        web = new TestSupport.WebApp(app.get().getBridge());
        // The path the plugin checks for an installed model; the tests also expect its .part
        // sibling to be gone after a failed or cancelled download.
        model = new File(TestSupport.context().getFilesDir(), "models/qwen3_0_6b_mixed_int4.litertlm");
    }

    @After
    public void tearDown() {
        host.close();
        app.close();
        System.clearProperty("saku.modelUrl");
    }

    /** The phone's ABIs, RAM and free storage. */
    private static void phone(String[] abis, long ram, long freeBytes) {
        // SUPPORTED_64_BIT_ABIS is a static final field, so it is set by reflection.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", abis);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = ram;
        shadowOf(TestSupport.context().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // StatFs reports whole blocks, so free storage becomes freeBytes rounded down to a
        // multiple of BLOCK_SIZE, and the block count must fit in an int.
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(TestSupport.context().getFilesDir(), blocks, blocks, blocks);
    }

    private void installModel() throws Exception {
        model.getParentFile().mkdirs();
        // setLength makes a sparse file of MODEL_BYTES without writing any data, which is enough
        // for getStatus to report installed and for downloadModel to answer ok.
        try (RandomAccessFile sparse = new RandomAccessFile(model, "rw")) {
            sparse.setLength(MODEL_BYTES);
        }
    }

    private String message(JSONObject reply) throws Exception {
        // Flattens a reply to "ok" or its error message, so each case is one string comparison.
        return reply.getBoolean("success") ? "ok" : reply.getJSONObject("error").getString("message");
    }

    private List<String> stages(String listener) throws Exception {
        List<String> stages = new ArrayList<>();
        // Stages are listed in the order the events arrived.
        for (JSONObject event : web.replies(listener)) stages.add(event.getJSONObject("data").getString("stage"));
        return stages;
    }

    @Test
    public void getStatusReportsSupportStorageAndTheInstalledModel() throws Exception {
        // A leftover partial download, which getStatus is expected to delete.
        File part = new File(model.getParentFile(), model.getName() + ".part");
        part.getParentFile().mkdirs();
        part.createNewFile();
        JSONObject status = web.call("LocalStatementAI", "getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("supported"));
        assertFalse(status.getBoolean("installed"));
        assertFalse(status.getBoolean("downloading"));
        assertEquals(MODEL_BYTES, status.getLong("modelBytes"));
        // The registered block count times BLOCK_SIZE, that is 1,000,000,000 rounded down to whole
        // blocks.
        assertEquals(1_000_000_000L / ShadowStatFs.BLOCK_SIZE * ShadowStatFs.BLOCK_SIZE, status.getLong("freeBytes"));
        assertFalse(part.exists());
        installModel();
        assertTrue(web.call("LocalStatementAI", "getStatus", "{}").getJSONObject("data").getBoolean("installed"));

        // With only a non-ARM ABI listed, support is refused and a reason is given.
        phone(new String[] {"x86_64"}, 6_000_000_000L, 1_000_000_000L);
        status = web.call("LocalStatementAI", "getStatus", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("supported"));
        assertEquals("A 64-bit ARM phone is required", status.getString("reason"));
        // 4,000,000,000 bytes of RAM is below the requirement, so downloadModel is refused.
        phone(new String[] {"arm64-v8a"}, 4_000_000_000L, 1_000_000_000L);
        assertEquals("A phone with at least 6 GB RAM is required", message(web.call("LocalStatementAI", "downloadModel", "{}")));
    }

    @Test
    public void downloadFromTheModelHostRejectsAWrongChecksumAndLeavesNoFiles() throws Exception {
        String events = web.listen("LocalStatementAI", "modelProgress");
        // The served file fails the checksum, so the download passes through downloading and
        // verifying and then fails.
        assertEquals("Model checksum failed; please retry", message(web.call("LocalStatementAI", "downloadModel", "{}")));
        assertTrue(stages(events).contains("downloading"));
        assertTrue(stages(events).contains("verifying"));
        assertFalse(model.exists());
        assertFalse(new File(model.getParentFile(), model.getName() + ".part").exists());

        // With 700,000,000 bytes free and no model, the download is refused for storage. Once the
        // model file exists, the same call returns ok, so an installed model is answered before
        // free space is checked.
        phone(new String[] {"arm64-v8a"}, 6_000_000_000L, 700_000_000L);
        assertEquals("Need at least 800 MB of free storage", message(web.call("LocalStatementAI", "downloadModel", "{}")));
        installModel();
        assertEquals("ok", message(web.call("LocalStatementAI", "downloadModel", "{}")));
    }

    @Test
    public void oneOperationAtATimeAndCancelStopsADownload() throws Exception {
        // Slows the server so the download is still running when the calls below arrive.
        host.pauseMillis = 2000;
        String events = web.listen("LocalStatementAI", "modelProgress");
        // send returns a handle without waiting; await collects the reply later.
        String download = web.send("LocalStatementAI", "downloadModel", "{}");
        while (!web.call("LocalStatementAI", "getStatus", "{}").getJSONObject("data").getBoolean("downloading")) Thread.sleep(10);
        assertEquals("Another model operation is running", message(web.call("LocalStatementAI", "downloadModel", "{}")));
        assertEquals("Cancel the current operation first", message(web.call("LocalStatementAI", "removeModel", "{}")));
        // cancel itself succeeds, and the pending download then fails with its own message without
        // reaching verifying.
        assertEquals("ok", message(web.call("LocalStatementAI", "cancel", "{}")));
        assertEquals("Download cancelled", message(web.await(download)));
        assertFalse(stages(events).contains("verifying"));
        assertFalse(new File(model.getParentFile(), model.getName() + ".part").exists());

        // With nothing running, removeModel deletes the installed file.
        installModel();
        assertEquals("ok", message(web.call("LocalStatementAI", "removeModel", "{}")));
        assertFalse(model.exists());
    }

    @Test
    public void generateFallsBackToTheCpuAndAnswers() throws Exception {
        installModel();
        String events = web.listen("LocalStatementAI", "modelProgress");
        JSONObject reply = web.call("LocalStatementAI", "generate", "{\"prompt\":\"Tanggal 01/12 Kopi Rp 25.000\"}");
        // The test expects the CPU backend to answer, with the prompt coming back as the text.
        assertEquals("CPU", reply.getJSONObject("data").getString("backend"));
        assertEquals("Tanggal 01/12 Kopi Rp 25.000", reply.getJSONObject("data").getString("text"));
        // GPU loading is tried first, then CPU, and only then does extracting start.
        assertEquals(List.of("loading GPU", "loading CPU", "extracting"), stages(events));
    }

    @Test
    public void generateRejectsBadPromptsMissingModelAndCancel() throws Exception {
        // Without the model file even a valid prompt is refused.
        assertEquals("Download the model first", message(web.call("LocalStatementAI", "generate", "{\"prompt\":\"x\"}")));
        installModel();
        assertEquals("Prompt is required", message(web.call("LocalStatementAI", "generate", "{}")));
        // A 7,001-character prompt is refused while the 6,000-character prompt below is accepted,
        // so the limit lies between the two.
        assertEquals("Statement chunk is too large", message(web.call("LocalStatementAI", "generate", "{\"prompt\":\"" + "x".repeat(7001) + "\"}")));
        String events = web.listen("LocalStatementAI", "modelProgress");
        String generate = web.send("LocalStatementAI", "generate", "{\"prompt\":\"" + "baris ".repeat(1000) + "\"}");
        while (!stages(events).contains("extracting")) Thread.sleep(5);
        web.call("LocalStatementAI", "cancel", "{}");
        assertEquals("Processing cancelled", message(web.await(generate)));
    }

    /** Native graphics decode images as a phone does: undecodable bytes give no bitmap. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void recognizeImageReadsPrintedWords() throws Exception {
        // A 640 by 160 white page with one line of black 48-point text, encoded as PNG and sent as
        // base64 in the image field.
        BufferedImage page = new BufferedImage(640, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        g.drawString("SALDO AKHIR 25000", 20, 100);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(page, "png", png);
        JSONObject reply = web.call("LocalStatementAI", "recognizeImage", "{\"image\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}");
        assertEquals("SALDO AKHIR 25000", reply.getJSONObject("data").getString("text"));
        // A base64 payload that does not decode to an image gets the decode error instead of empty
        // text.
        assertEquals("Cannot decode page image", message(web.call("LocalStatementAI", "recognizeImage", "{\"image\":\"bm90IGFuIGltYWdl\"}")));
    }
}
