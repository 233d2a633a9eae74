/*
 * STAND-IN del backend, non il vero server. Il vero backend (server di accesso e server che
 * comanda i set-top box dell'utente) non si ricostruisce: questa e' una piccola sostituta, in
 * processo, per i test e per l'avvio dell'app. Parla il protocollo che il codice dell'app
 * legge (le richieste POST dei player e le loro risposte "#") e risponde da cio' che riceve e dal suo stato in
 * memoria (utenti, canali, registrazioni). Ascolta su 127.0.0.1 porta 80: il file stubs/hosts
 * (-Djdk.net.hosts.file) punta qui anche www.appservice.example.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {

    /** host del server che comanda il box (porta 80) */
    public static final String HOST = "127.0.0.1";
    /** host a cui punta il server di accesso */
    public static final String SIGN_IN_HOST = "www.appservice.example";

    // res_n 1..8: Kbps, larghezza, altezza
    static final int[] KBPS = {128, 160, 224, 288, 448, 576, 832, 1152};
    static final int[][] DIM = {{176, 144}, {320, 180}, {426, 240}, {480, 270}, {640, 360}, {854, 480}, {1024, 576}, {1280, 720}};

    public static class Canale {
        public final String id, nome, stato;

        Canale(String id, String nome, String stato) {
            this.id = id;
            this.nome = nome;
            this.stato = stato;
        }
    }

    public static class Utente {
        public final String user, pass, id;
        /** host che login.php comunica; host attuale del box */
        public String hostLogin, host;
        public String recStato = "0", proxyStato = "0", proxyPorta = "8080", fuso = "1", canaleId;
        public String[] preferiti, ultimi;
        public int resN, abboN;
        /** un box spento fa rispondere a android_app_init.php con un testo d'errore */
        public boolean boxAcceso = true;
        /** registrazioni programmate {id, nome}; registrazioni {id, nome, stato} */
        public List<String[]> prgRec = new ArrayList<>(), rec = new ArrayList<>();

        Utente(String user, String pass, String id) {
            this.user = user;
            this.pass = pass;
            this.id = id;
        }
    }

    private final HttpServer server;
    private final File icone;
    private final List<Canale> canali = new ArrayList<>();
    private final Map<String, Utente> utenti = new LinkedHashMap<>();
    /** ogni richiesta ricevuta: percorso e campi (senza password) */
    public final List<String> richieste = Collections.synchronizedList(new ArrayList<String>());

    public BackendStandIn(File icone) throws IOException {
        this.icone = icone;
        reset();
        server = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** stato iniziale: dodici canali e due utenti; anna ha il box spostato su un altro host */
    public synchronized void reset() {
        richieste.clear();
        canali.clear();
        String[] nomi = {"Canale Uno", "Canale Due", "Sport & Calcio", "Notizie 24", "Cinema", "Musica",
                "Bambini", "Documentari", "Cucina", "Viaggi", "Meteo", "Teatro"};
        for (int i = 0; i < nomi.length; i++) {
            canali.add(new Canale("" + (i + 1), nomi[i], i == 10 ? "0" : "1"));
        }
        utenti.clear();
        Utente mario = new Utente("mario", "rossi1", "101");
        mario.hostLogin = mario.host = HOST;
        mario.abboN = 5;
        mario.resN = 5;
        mario.canaleId = "1";
        mario.preferiti = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        mario.ultimi = new String[]{"2", "3", "4", "5", "6"};
        mario.prgRec.add(new String[]{"31", "Film della sera"});
        mario.prgRec.add(new String[]{"32", "Partita di domenica"});
        mario.rec.add(new String[]{"41", "Telegiornale", "r"});
        mario.rec.add(new String[]{"42", "Concerto & Balletto", "v"});
        mario.rec.add(new String[]{"43", "Documentario", "s"});
        utenti.put(mario.user, mario);
        Utente anna = new Utente("anna", "verdi2", "102");
        anna.hostLogin = SIGN_IN_HOST;
        anna.host = HOST;
        anna.abboN = 2;
        anna.resN = 3;
        anna.canaleId = "4";
        anna.preferiti = new String[]{"12", "11", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1"};
        anna.ultimi = new String[]{"7", "8", "9", "10", "11"};
        anna.prgRec.add(new String[]{"51", "Cucina di casa"});
        anna.rec.add(new String[]{"61", "Viaggio in Sicilia", "v"});
        utenti.put(anna.user, anna);
    }

    public synchronized Utente utente(String user) {
        return utenti.get(user);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        p.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        Map<String, String> log = new LinkedHashMap<>(p);
        log.remove("pass");
        richieste.add(path + " " + log);

        if (path.equals("/android_app_getIconCanale.php")) {
            Canale c = canale(p.getOrDefault("id", ""));
            File f = new File(icone, (c == null ? "x" : c.id) + ".png");
            if (!f.isFile()) {
                send(ex, 404, "text/plain", "icona inesistente".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
            }
            return;
        }
        if (path.equals("/android_app_programmi.php")) {
            StringBuilder html = new StringBuilder("<html><body><h1>Guida TV</h1><ul>");
            for (Canale c : canali) {
                html.append("<li>").append(escape(c.nome)).append("</li>");
            }
            send(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher live = Pattern.compile("^/live/(\\d+)_(\\d)\\.m3u8$").matcher(path);
        if (live.find() && canale(live.group(1)) != null) {
            String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:1\n"
                    + "#EXTINF:10.0,\n" + live.group(1) + "_" + live.group(2) + "_1.ts\n";
            send(ex, 200, "application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "text/plain; charset=utf-8", answer(path, p, ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String path, Map<String, String> p, String hostHeader) {
        Utente u = utenti.get(p.getOrDefault("user", ""));
        if (u == null || !u.pass.equals(p.get("pass"))) {
            return "Utente o password errati";
        }
        switch (path) {
            case "/android_app/login.php":
                return "beConnOk#" + u.id + "#" + u.hostLogin;
            case "/android_app/cng_host.php":
                u.hostLogin = u.host;
                return "beConnOk#" + u.id + "#" + u.host;
            case "/android_app_init.php":
                if (!u.host.equals(hostHeader)) {
                    return "beConnCngHost";
                }
                if (!u.boxAcceso) {
                    return "Il set-top box non risponde";
                }
                Canale c = canale(u.canaleId);
                return "beConnOk#" + flusso(u) + "#" + u.recStato + "#" + String.join(";", u.preferiti) + "#"
                        + u.proxyStato + "#" + u.proxyPorta + "#" + u.fuso + "#" + String.join(";", u.ultimi) + "#"
                        + c.id + "#" + c.nome + "#" + (10 + u.resN) + "#" + u.resN + "#" + (20 + u.abboN) + "#" + u.abboN
                        + "#" + DIM[u.resN - 1][0] + "#" + DIM[u.resN - 1][1];
            case "/login_control.php":
                return "OK";
            case "/android_app_canali.php":
                List<String[]> righe = new ArrayList<>();
                for (Canale k : canali) {
                    righe.add(new String[]{k.id, k.nome, k.stato});
                }
                return "beConnOk#" + canali.size() + colonne(righe, true);
            case "/android_app_get_list_prg_rec.php":
                return "beConnOk" + colonne(u.prgRec, false);
            case "/android_app_get_list_rec.php":
                return "beConnOk" + colonne(u.rec, true);
            case "/android_app_sendOperation.php":
                return operazione(u, p.getOrDefault("ope", ""), p.getOrDefault("dati", ""));
            default:
                return "Richiesta sconosciuta";
        }
    }

    private String operazione(Utente u, String ope, String dati) {
        switch (ope) {
            case "cngChannel": {
                Canale c = canale(dati);
                if (c == null) {
                    return "Canale inesistente";
                }
                u.canaleId = c.id;
                u.ultimi = new String[]{u.ultimi[1], u.ultimi[2], u.ultimi[3], u.ultimi[4], c.id};
                return "beConnOk#" + flusso(u) + "#" + c.id + "#" + c.nome + "#" + c.stato;
            }
            case "cngRes": {
                int n = 0;
                try {
                    n = Arrays.binarySearch(KBPS, Integer.parseInt(dati.split(" ")[0])) + 1;
                } catch (NumberFormatException e) {
                    // n resta 0
                }
                if (n <= 0) {
                    return "Risoluzione sconosciuta";
                }
                if (n > u.abboN + 2) {
                    return "Risoluzione non consentita dall'abbonamento";
                }
                u.resN = n;
                return "beConnOk#" + flusso(u) + "#" + (10 + n) + "#" + n + "#" + DIM[n - 1][0] + "#" + DIM[n - 1][1];
            }
            case "getInfo": {
                Canale c = canale(dati);
                if (c == null) {
                    return "Canale inesistente";
                }
                return "beConnOk#" + c.nome + ": " + (c.stato.equals("1") ? "in onda" : "sospeso") + ", " + KBPS[u.resN - 1] + " Kbps";
            }
            case "stopRecOff":
                u.recStato = "0";
                return "beConnOk#" + flusso(u);
            case "resetTV":
                return "beConnOk";
            case "setPreferiti": {
                String[] d = dati.split("#");
                if (d.length != 2 || !d[0].matches("[1-9]|1[0-2]") || canale(d[1]) == null) {
                    return "Preferito non valido";
                }
                u.preferiti[Integer.parseInt(d[0]) - 1] = d[1];
                return "beConnOk";
            }
            default:
                return "Operazione sconosciuta";
        }
    }

    // un id di canale si legge dalle cifre iniziali: "5-1" (id-stato) e' il canale 5
    private Canale canale(String id) {
        Matcher m = Pattern.compile("^\\d+").matcher(id);
        String n = m.find() ? m.group() : "";
        for (Canale c : canali) {
            if (c.id.equals(n)) {
                return c;
            }
        }
        return null;
    }

    private static String flusso(Utente u) {
        return u.host + "/live/" + u.canaleId + "_" + u.resN + ".m3u8";
    }

    // "#nomi;;...#id-...[#stato-...]" da righe {id, nome, stato}: i nomi (escape HTML) prima degli id
    private static String colonne(List<String[]> righe, boolean conStato) {
        List<String> nomi = new ArrayList<>(), ids = new ArrayList<>(), stati = new ArrayList<>();
        for (String[] r : righe) {
            ids.add(r[0]);
            nomi.add(r[1]);
            stati.add(conStato ? r[2] : "");
        }
        return "#" + escape(String.join(";;", nomi)) + "#" + String.join("-", ids) + (conStato ? "#" + String.join("-", stati) : "");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String kv : s.split("&")) {
            String[] a = kv.split("=", 2);
            m.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
