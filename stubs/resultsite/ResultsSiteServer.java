/*
 * Stand-in for the Mark Six results site (bet.hkjc.com), which is out of reach here. It serves
 * the two pages the app reads, built from a local data file, on 127.0.0.1 only:
 *
 *   /marksix/index.aspx    the results page that BetResultService parses: the latest draw
 *                          (number, seven balls, first three prizes) and the next draw
 *                          (number, date, stop time, estimated jackpot).
 *   /marksix/Results.aspx  the past results page that GetPastResultsSrv parses: every draw in
 *                          the file, newest first.
 *
 * Any query string is ignored; every other path gets 404. The file is read again on each
 * request, so a test may rewrite it between requests. A file that does not parse gets 500.
 *
 * Data file (UTF-8). Blank lines and lines starting with '#' are skipped. Fields are split by
 * '|' and trimmed:
 *
 *   draw | <date dd/MM/yyyy> | <draw number yy/nnn> | <seven numbers 1..49, space separated, the
 *          seventh is the extra number> | <1st prize $> | <1st units> | <2nd prize $> |
 *          <2nd units> | <3rd prize $> | <3rd units>
 *   next | <draw number yy/nnn> | <date dd/MM/yyyy> | <stop time HH:mm, 24-hour> | <jackpot, e.g. $18,000,000>
 *
 * Prize amounts are shown as written, e.g. "$8,000,000" or "-" when nobody won; winning units
 * like "1.0" or "27.5", or "-". A draw line may stop after the numbers: its prizes are then not
 * announced yet and their cells are left empty. Draws may come in any order; the newest is the
 * highest draw number (year part first, then number). At most one next line. The page shows the
 * next draw's date with its weekday, "15/12/2026 (星期二)", and the stop time on the 12-hour clock
 * after a part-of-day word, "晚上 9:15" for 21:15, as the app splits them that way.
 *
 * Run: java ResultsSiteServer.java <data file> [port]   (port defaults to 18649)
 * Tests: ResultsSiteServer s = ResultsSiteServer.start(18649, path); ... s.stop();
 */
package resultsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ResultsSiteServer {

    public static final int DEFAULT_PORT = 18649;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String WEEKDAYS = "日一二三四五六";
    private static final String BALL_IMG = "<img src=\"/marksix/info/images/icon/no_%02d.gif\" alt=\"%d\">";
    private static final String[] PRIZE_NAMES = {"頭 獎", "二 獎", "三 獎"};

    private final HttpServer server;
    private final Path dataFile;

    private static final class Draw {
        String date;
        String number;
        int[] balls = new int[7];
        String[] prizes = {"", "", "", "", "", ""}; // 1st $, 1st units, 2nd $, 2nd units, 3rd $, 3rd units
    }

    private static final class NextDraw {
        String number;
        LocalDate date;
        String stopTime;
        String jackpot;
    }

    private ResultsSiteServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving dataFile on 127.0.0.1:port (0 picks a free port, see getPort). */
    public static ResultsSiteServer start(int port, Path dataFile) throws IOException {
        ResultsSiteServer site = new ResultsSiteServer(port, dataFile);
        site.server.start();
        return site;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ResultsSiteServer <data file> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        ResultsSiteServer site = start(port, Paths.get(args[0]));
        System.out.println("results site stand-in on http://127.0.0.1:" + site.getPort() + "/marksix/index.aspx");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            int status = 200;
            String body;
            if (!method.equals("GET") && !method.equals("HEAD")) {
                status = 405;
                body = "method not allowed\n";
            }
            else if (path.equalsIgnoreCase("/marksix/index.aspx") || path.equalsIgnoreCase("/marksix/Results.aspx")) {
                List<Draw> draws = new ArrayList<>();
                NextDraw next;
                try {
                    next = read(draws);
                    body = path.equalsIgnoreCase("/marksix/index.aspx") ? resultsPage(draws, next) : pastPage(draws);
                }
                catch (RuntimeException | IOException e) {
                    status = 500;
                    body = "bad data file: " + e.getMessage() + "\n";
                }
            }
            else {
                status = 404;
                body = "not found\n";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type",
                    (status == 200 ? "text/html" : "text/plain") + "; charset=utf-8");
            if (method.equals("HEAD")) {
                ex.sendResponseHeaders(status, -1);
            }
            else {
                ex.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
        finally {
            ex.close();
        }
    }

    /** Fills draws, newest first, and returns the next draw or null. */
    private NextDraw read(List<Draw> draws) throws IOException {
        NextDraw next = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                if (f[0].equals("draw") && (f.length == 4 || f.length == 10)) {
                    Draw d = new Draw();
                    LocalDate.parse(f[1], DATE);
                    d.date = f[1];
                    d.number = drawNumber(f[2]);
                    String[] nums = f[3].split("\\s+");
                    if (nums.length != 7) throw new IllegalArgumentException("seven numbers needed");
                    for (int i = 0; i < 7; i++) {
                        d.balls[i] = Integer.parseInt(nums[i]);
                        if (d.balls[i] < 1 || d.balls[i] > 49) throw new IllegalArgumentException("number out of 1..49");
                        for (int j = 0; j < i; j++) {
                            if (d.balls[j] == d.balls[i]) throw new IllegalArgumentException("number repeated");
                        }
                    }
                    if (f.length == 10) System.arraycopy(f, 4, d.prizes, 0, 6);
                    draws.add(d);
                }
                else if (f[0].equals("next") && f.length == 5 && next == null) {
                    next = new NextDraw();
                    next.number = drawNumber(f[1]);
                    next.date = LocalDate.parse(f[2], DATE);
                    if (!f[3].matches("([01]?\\d|2[0-3]):[0-5]\\d")) throw new IllegalArgumentException("stop time HH:mm needed");
                    next.stopTime = f[3];
                    next.jackpot = f[4];
                }
                else throw new IllegalArgumentException("unknown line");
            }
            catch (RuntimeException e) {
                throw new IllegalArgumentException(dataFile + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        draws.sort(Comparator.comparingInt((Draw d) -> year(d.number)).thenComparingInt(d -> seq(d.number)).reversed());
        return next;
    }

    private static String drawNumber(String s) {
        if (!s.matches("\\d+/\\d+")) throw new IllegalArgumentException("draw number like 26/130 needed");
        return s;
    }

    private static int year(String number) {
        return Integer.parseInt(number.substring(0, number.indexOf('/')));
    }

    private static int seq(String number) {
        return Integer.parseInt(number.substring(number.indexOf('/') + 1));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String balls(Draw d) {
        StringBuilder sb = new StringBuilder();
        for (int n : d.balls) sb.append(String.format(BALL_IMG, n, n));
        return sb.toString();
    }

    /*
     * The markers here are the ones BetResultService looks for: the last-draw panel runs from
     * "上期攪珠</strong></td>" to the first "</div>"; in it "攪珠期數 :" before the draw number,
     * "攪珠結果 : </td>" before the ball images, which end at "</td></tr></table>"; the prize rows
     * start with "頭 獎</td>", "二 獎</td>", "三 獎</td>", the amount cell is
     * <td class="orangeNum2" align="right"> (orangeNum1 for the 2nd and 3rd) and the units cell
     * <td class="content" align="right">. The next-draw table starts at "下期攪珠期數</td>" and
     * ends at "</table>": its first <td class="content"> holds the number, then the cells after
     * "攪珠日期</td>", "截止售票時間</td>" and "估計頭獎基金</td>".
     */
    private static String resultsPage(List<Draw> draws, NextDraw next) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>六合彩 - 攪珠結果</title></head>\n<body>\n");
        if (!draws.isEmpty()) {
            Draw d = draws.get(0);
            sb.append("<div class=\"lastDraw\">\n<table>\n<tr><td><strong>上期攪珠</strong></td></tr>\n");
            sb.append("<tr><td>攪珠期數 : ").append(esc(d.number)).append("</td></tr>\n");
            sb.append("<tr><td>攪珠日期 : ").append(esc(d.date)).append("</td></tr>\n</table>\n");
            sb.append("<table><tr><td>攪珠結果 : </td><td>").append(balls(d)).append("</td></tr></table>\n");
            sb.append("<table>\n<tr><td>獎項</td><td>每注獎金</td><td>中獎注數</td></tr>\n");
            for (int i = 0; i < 3; i++) {
                sb.append("<tr><td>").append(PRIZE_NAMES[i]).append("</td>")
                        .append("<td class=\"").append(i == 0 ? "orangeNum2" : "orangeNum1").append("\" align=\"right\">")
                        .append(esc(d.prizes[i * 2])).append("</td>")
                        .append("<td class=\"content\" align=\"right\">").append(esc(d.prizes[i * 2 + 1]))
                        .append("</td></tr>\n");
            }
            sb.append("</table>\n</div>\n");
        }
        if (next != null) {
            String day = " (星期" + WEEKDAYS.charAt(next.date.getDayOfWeek().getValue() % 7) + ")";
            int hour = Integer.parseInt(next.stopTime.substring(0, next.stopTime.indexOf(':')));
            String stop = (hour >= 18 ? "晚上 " : hour >= 12 ? "下午 " : "上午 ")
                    + (hour > 12 ? hour - 12 : hour) + next.stopTime.substring(next.stopTime.indexOf(':'));
            sb.append("<div class=\"nextDraw\">\n<table>\n");
            sb.append("<tr><td>下期攪珠期數</td><td class=\"content\">").append(esc(next.number)).append("</td></tr>\n");
            sb.append("<tr><td>攪珠日期</td><td class=\"content\">").append(next.date.format(DATE)).append(day).append("</td></tr>\n");
            sb.append("<tr><td>截止售票時間</td><td class=\"content\">").append(stop).append("</td></tr>\n");
            sb.append("<tr><td>估計頭獎基金</td><td class=\"content\">").append(esc(next.jackpot)).append("</td></tr>\n");
            sb.append("</table>\n</div>\n");
        }
        return sb.append("</body>\n</html>\n").toString();
    }

    /*
     * One <tr class="draw"> per draw, newest first, its cells named by class: drawNumber,
     * drawDate, balls (seven no_NN.gif images, the last the extra number), prize1Dollar,
     * prize1Units, prize2Dollar, prize2Units, prize3Dollar, prize3Units.
     */
    private static String pastPage(List<Draw> draws) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>六合彩 - 過去攪珠結果</title></head>\n<body>\n");
        sb.append("<table class=\"results\">\n<tr class=\"head\"><td>攪珠期數</td><td>攪珠日期</td><td>攪珠結果</td>"
                + "<td>頭獎</td><td>注數</td><td>二獎</td><td>注數</td><td>三獎</td><td>注數</td></tr>\n");
        String[] prizeCells = {"prize1Dollar", "prize1Units", "prize2Dollar", "prize2Units", "prize3Dollar", "prize3Units"};
        for (Draw d : draws) {
            sb.append("<tr class=\"draw\"><td class=\"drawNumber\">").append(esc(d.number)).append("</td>")
                    .append("<td class=\"drawDate\">").append(esc(d.date)).append("</td>")
                    .append("<td class=\"balls\">").append(balls(d)).append("</td>");
            for (int i = 0; i < 6; i++) {
                sb.append("<td class=\"").append(prizeCells[i]).append("\">").append(esc(d.prizes[i])).append("</td>");
            }
            sb.append("</tr>\n");
        }
        return sb.append("</table>\n</body>\n</html>\n").toString();
    }
}
