/*
 * Loads the real quote.html asset in headless Chromium through Selenium, and this test class plays
 * the WebView's part by injecting the HisabAndroid and HisabPlan objects before any page script
 * runs. Each bridge method either records its call into window.calls, which tests read back with
 * run(), or returns a fixed answer. The exception is labelWorker, which returns the real
 * label-worker asset. Tests change HisabPlan's state and paid fields and then call the page's
 * showPlan(). Before each test the page is reloaded and its stored quote rebuilt. Tests then type
 * into fields found by CSS id and read the #sheet text.
 */
package ma.hisabpro.devis;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;

/** Drives quote.html in headless Chromium, with the test doing the WebView's part: the two bridges. */
public class QuotePageTest {
    /**
     * One browser serves all tests; it is started once in start() and quit in stop().
     */
    private static ChromeDriver browser;
    /**
     * A file URI built from a relative path, so the tests must run from the module root.
     */
    private static final String PAGE = Path.of("src/main/assets/quote.html").toUri().toString();

    @BeforeClass public static void start() throws Exception {
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium").addArguments("--headless",
                "--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--no-first-run");
        browser = new ChromeDriver(options);
        // The worker text is Base64-encoded so it can sit inside a JavaScript string literal
        // without escaping; in the page, atob followed by TextDecoder restores it, keeping UTF-8
        // characters intact.
        String worker = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("src/main/assets/label-worker.txt")));
        // labelWorker() gives the real asset; the other calls are recorded; the plan is unpaid until a test says so.
        browser.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source", "window.calls = [];"
                + "const record = name => (...args) => { calls.push([name, ...args]); return true; };"
                + "window.HisabAndroid = {labelWorker: () => new TextDecoder().decode(Uint8Array.from(atob('" + worker
                + "'), c => c.charCodeAt(0))), dictate: record('dictate'), saveBackup: record('saveBackup'),"
                + " printQuote: record('printQuote'), shareDocument: record('shareDocument')};"
                + "window.HisabPlan = {state: 'free', paid: false, status: () => HisabPlan.state, price: () => '49 DH',"
                + " active: () => HisabPlan.paid, subscribe: record('subscribe'), manage: record('manage'), restore: record('restore')};"));
    }

    @AfterClass public static void stop() { browser.quit(); }

    /**
     * Each test starts from an empty quote in one document: headless Chromium was seen to lose
     * storage written just before a navigation, so the page's start-up read is called directly.
     */
    @Before public void open() {
        browser.get(PAGE);
        // quote is a page global; reassigning it here makes later run() calls and clicks act on
        // this fresh, empty quote.
        run("localStorage.clear(); quote = load(); draw()");
    }

    private WebElement find(String css) { return browser.findElement(By.cssSelector(css)); }
    private Object run(String script) { return browser.executeScript(script); }

    /**
     * Only the quantity is cleared before typing; label and price text is appended to whatever
     * those fields hold.
     */
    private void addLine(String label, String qty, String price) {
        find("#label").sendKeys(label);
        find("#qty").clear();
        find("#qty").sendKeys(qty);
        find("#price").sendKeys(price);
        find("#add").click();
    }

    private String sheet() { return find("#sheet").getText(); }

    /**
     * Totals: 3 × 100 + 2 × 25.5 = 351.00 excluding tax, 10 % of that is 35.10, and the sum is
     * 386.10.
     */
    @Test public void linesGiveTotalsAndStay() {
        addLine("Peinture / صباغة", "3", "100");
        addLine("Plâtre", "2", "25.5");
        find("#vat").clear();
        find("#vat").sendKeys("10");
        // The in-memory quote must equal what load() reads back, which proves each change is saved
        // as it happens.
        assertEquals(run("return JSON.stringify(quote)"), run("return JSON.stringify(load())"));
        assertTrue(sheet(), sheet().contains("HT : 351.00 DH") && sheet().contains("TVA 10 % : 35.10 DH")
                && sheet().contains("TTC : 386.10 DH") && sheet().contains("Peinture / صباغة"));
        // An empty label is refused with a bilingual message, and the list stays at two lines.
        addLine("", "1", "5");
        assertEquals("Désignation vide / البيان فارغ", find("#msg").getText());
        assertEquals(2, browser.findElements(By.cssSelector("#lines > div")).size());
        // The wa link's text parameter carries the URL-encoded summary with quote number 1 and the
        // 386.10 total.
        assertTrue(find("a#wa").getAttribute("href").endsWith("?text=" + "Devis%20N%C2%B0%201%20%3A%20386.10%20DH"));
    }

    @Test public void shareSendsAPdf() {
        // The quote number sets the shared file name, so 7 gives Devis-7.pdf.
        find("#number").clear();
        find("#number").sendKeys("7");
        addLine("Peinture / صباغة", "1", "80");
        find("#share").click();
        // The PDF is produced asynchronously, so the test polls up to 20 seconds for a recorded
        // shareDocument call. Argument 1 is the Base64 data and argument 2 the file name.
        List<?> call = new WebDriverWait(browser, Duration.ofSeconds(20)).until(driver ->
                (List<?>) run("return calls.find(call => call[0] == 'shareDocument')"));
        assertEquals("Devis-7.pdf", call.get(2));
        byte[] pdf = Base64.getDecoder().decode((String) call.get(1));
        // ISO-8859-1 maps each byte to one character, so the first five bytes can be compared with
        // the PDF signature.
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
    }

    @Test public void voiceFillsTheLabelForTheLatestToken() {
        find("#mic").click();
        find("#lang option[value='ar-MA']").click();
        find("#mic").click();
        // The first press dictates in the default fr-FR with token 1. After ar-MA is chosen, the
        // second press uses token 2. WebDriver returns the numbers as Long.
        assertEquals(List.of(List.of("dictate", "fr-FR", 1L), List.of("dictate", "ar-MA", 2L)), run("return calls"));
        // Only the latest token's text is kept: token 1 is stale and ignored, and the empty result
        // for token 2 leaves the label as it was.
        run("voiceResult(2, 'جبص'); voiceResult(1, 'ancien'); voiceResult(2, '')");
        assertEquals("جبص", find("#label").getAttribute("value"));
    }

    @Test public void backupRestoresTheQuote() throws Exception {
        addLine("Peinture", "2", "50");
        find("#backup").click();
        // The first recorded call is saveBackup, and its argument is the serialised quote.
        String backup = (String) ((List<?>) run("return calls[0]")).get(1);
        addLine("Carrelage", "1", "300");
        Path file = Files.createTempFile("quote", ".hpb"), bad = Files.createTempFile("bad", ".hpb");
        Files.writeString(file, backup);
        Files.writeString(bad, "{\"client\": \"x\"}");
        // Typing a path into the file input makes the page read the file, and the test then waits
        // for the restore message.
        find("#restore").sendKeys(file.toString());
        new WebDriverWait(browser, Duration.ofSeconds(5)).until(driver -> find("#msg").getText().startsWith("Devis restauré"));
        assertEquals(backup, run("return localStorage.getItem('hisabpro.quote')"));
        // The restored quote fully replaces the current one, so the line added after the backup
        // disappears.
        assertFalse(sheet().contains("Carrelage"));
        // JSON without the expected quote structure is rejected with an error message, and the
        // quote restored just before stays unchanged.
        find("#restore").sendKeys(bad.toString());
        new WebDriverWait(browser, Duration.ofSeconds(5)).until(driver -> find("#msg").getText().startsWith("Fichier invalide"));
        assertEquals(backup, run("return JSON.stringify(quote)"));
    }

    @Test public void planShowsStateAndFreeLine() {
        // With state 'free', both the plan label and a free-version line at the foot of the sheet
        // are shown.
        assertEquals("Version gratuite / النسخة المجانية", find("#planState").getText());
        assertTrue(sheet().contains("Version gratuite – HisabPro"));
        // showPlan() re-reads the bridge, so a pending state displays its label followed by the
        // price the bridge reports.
        run("HisabPlan.state = 'pending'; showPlan()");
        assertEquals("Paiement en attente / الدفع قيد الانتظار 49 DH", find("#planState").getText() + " " + find("#planPrice").getText());
        run("HisabPlan.paid = true; HisabPlan.state = 'active'; showPlan()");
        // Once the bridge reports paid, the free-version line leaves the sheet.
        assertFalse(sheet().contains("Version gratuite"));
        find("#subscribe").click();
        find("#manage").click();
        find("#restorePlan").click();
        // The three buttons call subscribe, manage and restore on HisabPlan, in click order and
        // without arguments.
        assertEquals(List.of(List.of("subscribe"), List.of("manage"), List.of("restore")), run("return calls"));
    }

    @Test public void printShowsTheSheetAlone() {
        find("#print").click();
        assertEquals(List.of(List.of("printQuote")), run("return calls"));
        // Print media emulation hides every .control element and keeps #sheet visible; the media
        // is reset afterwards because the browser is shared by later tests.
        browser.executeCdpCommand("Emulation.setEmulatedMedia", Map.of("media", "print"));
        for(WebElement control : browser.findElements(By.cssSelector(".control"))) assertFalse(control.isDisplayed());
        assertTrue(find("#sheet").isDisplayed());
        browser.executeCdpCommand("Emulation.setEmulatedMedia", Map.of("media", ""));
    }
}
