/*
 * STAND-IN. A small working replacement for the app's backend server, which can't be had.
 *
 * It is written from the app's own callers (src/main/java/ru/dorvivia/t_muzh_na_chas, surveyed in
 * ../shared/notes/protocol.md): plain TCP on 127.0.0.1, ports 15000 and 15051, any command on either
 * port, one JSON request per connection written with DataOutputStream.writeUTF, and the reply
 * frames each caller reads with readUTF, in its order (single frames, count frames followed by
 * items, Base64 photos as a count frame C and then C+1 chunk frames). Every reply is computed from
 * the request and the state kept in memory here; nothing is persisted. Payments are only recorded:
 * no claim makes a master paid or raised; only a test's own call (markPaid, grantRaise) does.
 * Hidden, deleted or blocked (block_unblock 1, unpaid) masters are not found and get no orders.
 *
 * Run alone: mvn -q -B test-compile exec:java -Dexec.mainClass=backend.Backend -Dexec.classpathScope=test
 * In tests: Backend.start() (the one instance, started on first call), then reset().
 *
 * Adding a command: write a method "void name(JSONObject q, Conn c)" that reads the request q and
 * answers with c.send(...) (c.photo(...) for a Base64 photo, c.read() for extra request frames),
 * and register it with one line in register(). The handler runs under this object's lock.
 */
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    public static final int PORT_1 = 15000;
    public static final int PORT_2 = 15051;

    /** The app's Services.services, in its order: the index is the service id. */
    public static final String[] SERVICES = {"Сантехник", "Электрик", "Плотник", "Сборка мебели",
            "Мелкий ремонт", "Отделочные работы", "Ремонт бытовой техники", "Уборка", "Грузчики",
            "Компьютерная помощь"};

    /** The app's Regions.code (without the prompt's ""), with a few cities seeded for each. */
    static final String[][] SEED_CITIES = {
            {"77", "МОСКВА", "ЗЕЛЕНОГРАД", "ПОДОЛЬСК", "ХИМКИ"},
            {"78", "САНКТ-ПЕТЕРБУРГ", "КОЛПИНО", "ПУШКИН"},
            {"23", "КРАСНОДАР", "СОЧИ", "НОВОРОССИЙСК"},
            {"66", "ЕКАТЕРИНБУРГ", "НИЖНИЙ ТАГИЛ", "КАМЕНСК-УРАЛЬСКИЙ"},
            {"54", "НОВОСИБИРСК", "БЕРДСК", "ИСКИТИМ"},
            {"16", "КАЗАНЬ", "НАБЕРЕЖНЫЕ ЧЕЛНЫ", "НИЖНЕКАМСК"},
            {"52", "НИЖНИЙ НОВГОРОД", "ДЗЕРЖИНСК", "АРЗАМАС"},
            {"63", "САМАРА", "ТОЛЬЯТТИ", "СЫЗРАНЬ"},
            {"61", "РОСТОВ-НА-ДОНУ", "ТАГАНРОГ", "ШАХТЫ"}};

    static final String[] PHOTO_NAMES = {"photo_master", "photo_pasport", "photo_work1",
            "photo_work2", "photo_work3", "photo_work4", "photo_work5"};

    // ------------------------------------------------------------------ state (public for tests)

    /** A registered user (client or master), by phone. */
    public static class User {
        public int idReg;
        public String phone, type, city = "", regionCode = "", ipClient = "";
        /** Last mode change (ms) for the once-a-minute rule of "change"; 0 = never. */
        public long lastChange;
        /** Company this user administers (client) or belongs to (master); "" = none. */
        public String company = "";
    }

    /** A master's profile, by phone; id is the user's id_REG. */
    public static class Master {
        public int idReg;
        public String phone, surname = "", name = "", otchestvo = "", about = "";
        public boolean[] chk = new boolean[10];
        public String[] cost = new String[10];
        public String[] text = new String[10];
        public int visibleOrNot, sendPhone;
        /** 0 active, 1 blocked (needs payment), -1 undetermined. */
        public int blockUnblock = 0;
        /** 0 grace period ("Льготный"), N > 0 paid PRO-N, -1 none. */
        public int proStatus = 0;
        /** Raise window end (ms); the profile is raised while it is in the future. */
        public long upUntil;
        public int countView;
        public String dateLastView = "";
        public boolean deleted;
        public final List<Review> reviews = new ArrayList<>();

        Master() {
            Arrays.fill(cost, "");
            Arrays.fill(text, "");
        }

        public String fio() {
            return (surname + " " + name + " " + otchestvo).trim();
        }

        public double ratingAvg() {
            double s = 0;
            for (Review r : reviews) s += r.ocenka;
            return reviews.isEmpty() ? 0 : Math.round(s / reviews.size() * 10) / 10.0;
        }

        String specializacii() throws JSONException {
            JSONArray c = new JSONArray(), p = new JSONArray(), t = new JSONArray();
            for (int i = 0; i < 10; i++) {
                c.put(chk[i]);
                p.put(cost[i]);
                t.put(text[i]);
            }
            return new JSONObject().put("json_chk", c).put("json_spec_cost", p).put("json_spec_text", t).toString();
        }
    }

    public static class Review {
        public int idRegMaster, idOrder, idRegClient;
        public String date, text;
        public double ocenka;
    }

    /** An order: type 1 to one chosen master, 2 to all masters of its service and city. */
    public static class Order {
        public int id, clientId, serviceId, type, masterId;
        public String clientPhone, city, regionCode, company, date, address, dateTime, text;
        /** The phone the master is given to call (the client's own unless the order form gave another). */
        public String phoneClienta;
        /** Fan-out to all matching masters is running / was ever started. */
        public boolean searching, searched, cancelled;
        public int acceptedMaster;
        /** Masters (id_REG) the order went to, each once, in order. */
        public final Set<Integer> sentTo = new LinkedHashSet<>();
        /** Masters told the order is off for them (rejected, another accepted, cancelled). */
        public final Set<Integer> rejected = new LinkedHashSet<>();
    }

    /** A message queued for a user; new_read_msg hands each out once. */
    public static class Message {
        public String title, message, type;
        public int willAnswer, aaa, mark, sendPhone;
        public String phoneMaster = "";
        public boolean delivered;

        JSONObject json() throws JSONException {
            JSONObject o = new JSONObject().put("title", title).put("message", message)
                    .put("will_answer", willAnswer).put("type", type);
            if (aaa != 0) o.put("aaa", aaa);
            if (mark != 0) o.put("mark", Integer.toString(mark)).put("phone_master", phoneMaster).put("send_phone", sendPhone);
            return o;
        }
    }

    public static class Company {
        public String name, adminPhone;
        /** Member master phone -> date attached. */
        public final Map<String, String> members = new LinkedHashMap<>();
    }

    /** A payment claim (check_pay, confirm_get_up, buy_pro_status, profil_up): recorded only. */
    public static class PaymentClaim {
        public String kind, phone;
        public long at;
        public JSONObject request;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Master> masters = new LinkedHashMap<>();
    /** Master photos (Base64) by phone, then by name_photo. */
    public final Map<String, Map<String, String>> photos = new HashMap<>();
    public final Map<Integer, Order> orders = new LinkedHashMap<>();
    public final Map<String, List<Message>> messages = new HashMap<>();
    public final Map<String, Company> companies = new LinkedHashMap<>();
    /** Region code -> city names (upper case): the seeded ones, then the users' own. */
    public final Map<String, List<String>> cities = new LinkedHashMap<>();
    public final List<PaymentClaim> payments = new ArrayList<>();
    /** Last registration code sent with "sms", by phone. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** Every request received, in order (tests: read it through requests(command), which locks). */
    public final List<JSONObject> requests = new ArrayList<>();

    /** Configuration the app reads (get_type_reg, read_bk). */
    public int typeReg, bkType, bkCost, bonusCountReklam;
    public String robotPhone, bkNumberPay, bkTextPro, bkTextUp, bonusShow;
    /** The app version count reports as current; null: the version the app sent. */
    public String curVersion;

    int nextUserId, nextOrderId;

    interface Command {
        void run(JSONObject q, Conn c) throws Exception;
    }

    final Map<String, Command> commands = new HashMap<>();

    Backend() {
        register();
        reset();
    }

    void register() {
        commands.put("check_connect", this::checkConnect);
        commands.put("get_type_reg", this::getTypeReg);
        commands.put("sms", this::sms);
        commands.put("reg", this::reg);
        commands.put("sync_data", this::syncData);
        commands.put("get_region_code", this::getRegionCode);
        commands.put("get_top_city", this::getTopCity);
        commands.put("set_region_city", this::setRegionCity);
        commands.put("count", this::count);
        commands.put("change", this::change);
        commands.put("update_db_findorder", this::updateDbFindorder);
        commands.put("new_read_msg", this::newReadMsg);
        commands.put("master_receive_new_order", this::masterReceiveNewOrder);
        commands.put("new_order", this::newOrder);
        commands.put("read_bk", this::readBk);
        commands.put("get_master", this::getMaster);
        commands.put("get_photo_work", this::getPhotoWork);
        commands.put("get_otziv", this::getOtziv);
        commands.put("preview", this::preview);
        commands.put("check_profil_master", this::checkProfilMaster);
        commands.put("start_find_master", this::startFindMaster);
        commands.put("stop_find_master", this::stopFindMaster);
        commands.put("accept_master", this::acceptMaster);
        commands.put("reject_master", this::rejectMaster);
        commands.put("cansel_order", this::canselOrder);
        commands.put("get_order_stat", this::getOrderStat);
        commands.put("otziv", this::otziv);
        commands.put("add_profil_master", this::addProfilMaster);
        commands.put("save_photo", this::savePhoto);
        commands.put("del_profil_from_server", this::delProfil);
        commands.put("restore_profil", this::restoreProfil);
        commands.put("add_company_master", this::addCompanyMaster);
        commands.put("company_master_get", this::companyMasterGet);
        commands.put("check_pay", this::checkPay);
        commands.put("confirm_get_up", this::confirmGetUp);
        commands.put("buy_pro_status", this::buyProStatus);
        commands.put("profil_up", this::profilUp);
        commands.put("up_reklama", this::upReklama);
    }

    // ------------------------------------------------------------------ lifecycle

    private static Backend instance;
    private final List<ServerSocket> sockets = new ArrayList<>();

    /** The one running instance, listening on 127.0.0.1:15000 and :15051 (started on first call). */
    public static synchronized Backend start() {
        if (instance == null) instance = new Backend();
        if (instance.sockets.isEmpty() || instance.sockets.get(0).isClosed()) {
            // Another Robolectric sandbox (another class loader, another copy of this class) may
            // hold the ports: its sockets are kept in a system property, so close them first.
            Object held = System.getProperties().get("backend.stand-in.sockets");
            if (held instanceof List) for (Object o : (List<?>) held) {
                try {
                    ((ServerSocket) o).close();
                } catch (IOException ignored) {
                }
            }
            instance.sockets.clear();
            instance.listen(PORT_1);
            instance.listen(PORT_2);
            System.getProperties().put("backend.stand-in.sockets", new ArrayList<>(instance.sockets));
        }
        return instance;
    }

    /** Forgets all state: back to the seeded cities and the default configuration. */
    public synchronized void reset() {
        users.clear();
        masters.clear();
        photos.clear();
        orders.clear();
        messages.clear();
        companies.clear();
        cities.clear();
        payments.clear();
        smsCodes.clear();
        requests.clear();
        for (String[] r : SEED_CITIES) cities.put(r[0], new ArrayList<>(Arrays.asList(r).subList(1, r.length)));
        typeReg = 1;
        robotPhone = "9000000001";
        bkType = 1;
        bkCost = 10;
        bkNumberPay = "0000 0000 0000 0000";
        bkTextPro = "Оплатите PRO-статус переводом на карту и заполните форму подтверждения.";
        bkTextUp = "Оплатите поднятие профиля переводом на карту и заполните форму подтверждения.";
        bonusShow = "yes";
        bonusCountReklam = 10;
        nextUserId = 1;
        nextOrderId = 1;
        curVersion = null;
    }

    /** Starts the server alone and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in listening on 127.0.0.1:" + PORT_1 + " and :" + PORT_2);
        Thread.currentThread().join();
    }

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-conn");
        t.setDaemon(true);
        return t;
    });

    /** Binds the port and serves each connection on its own thread. */
    private void listen(int port) {
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            sockets.add(ss);
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Socket s = ss.accept();
                        pool.execute(() -> serve(s));
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "backend-" + port);
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: cannot listen on 127.0.0.1:" + port, e);
        }
    }

    /** One connection: one request, its reply frames, close. Empty connections are fine. */
    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            String first;
            try {
                first = in.readUTF();
            } catch (EOFException e) {
                return; // a probe: connect and close
            }
            Conn c = new Conn(in);
            synchronized (this) {
                JSONObject q = new JSONObject(first);
                requests.add(q);
                Command cmd = commands.get(q.optString("command"));
                if (cmd == null) {
                    System.err.println("backend stand-in: unknown command: " + first);
                    return;
                }
                cmd.run(q, c);
            }
            for (String f : c.frames) out.writeUTF(f);
            out.flush();
        } catch (Exception e) {
            if (!(e instanceof IOException)) e.printStackTrace();
        }
    }

    /** The reply being built (frames written after the handler returns) and the request stream. */
    public static class Conn {
        final DataInputStream in;
        final List<String> frames = new ArrayList<>();

        Conn(DataInputStream in) {
            this.in = in;
        }

        public void send(Object frame) {
            frames.add(String.valueOf(frame));
        }

        /** A Base64 photo as the readers expect it: count frame C, then C+1 chunks ("0" = none). */
        public void photo(String b64) {
            if (b64 == null || b64.isEmpty()) {
                send("0");
                return;
            }
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < b64.length(); i += 30000) parts.add(b64.substring(i, Math.min(b64.length(), i + 30000)));
            send(parts.size());
            for (String p : parts) send(p);
            send("");
        }

        /** Reads one more request frame (save_photo's chunks). */
        public String read() throws IOException {
            return in.readUTF();
        }
    }

    // ------------------------------------------------------------------ test helpers

    /** Adds a registered user (type "client" or "master"); returns it with its id_REG. */
    public synchronized User addUser(String phone, String type, String city, String regionCode) {
        User u = users.get(phone);
        if (u == null) {
            u = new User();
            u.idReg = nextUserId++;
            u.phone = phone;
            users.put(phone, u);
        }
        u.type = type;
        u.city = city;
        u.regionCode = regionCode;
        addCity(city, regionCode);
        return u;
    }

    /** Adds a visible, active master profile for a registered user, with one service at a cost. */
    public synchronized Master addMaster(String phone, String surname, String name, int serviceId, String cost) {
        User u = users.get(phone);
        if (u == null) throw new IllegalStateException("no user " + phone);
        Master m = new Master();
        m.idReg = u.idReg;
        m.phone = phone;
        m.surname = surname;
        m.name = name;
        m.chk[serviceId] = true;
        m.cost[serviceId] = cost;
        m.sendPhone = 1;
        masters.put(phone, m);
        return m;
    }

    /** Queues a message for a user (type "client" or "master" = the app's table); set aaa/mark on it if needed. */
    public synchronized Message queueMessage(String phone, String type, String title, String message, int willAnswer) {
        Message m = new Message();
        m.type = type;
        m.title = title;
        m.message = message;
        m.willAnswer = willAnswer;
        messages.computeIfAbsent(phone, k -> new ArrayList<>()).add(m);
        return m;
    }

    /** What only an operator (a test) may do: mark a master paid, PRO-months and active. */
    public synchronized void markPaid(String phone, int proMonths) {
        Master m = masters.get(phone);
        m.proStatus = proMonths;
        m.blockUnblock = 0;
    }

    /** What only an operator (a test) may do: raise a master's profile for some days (sends BEGIN_DATE_UP). */
    public synchronized void grantRaise(String phone, int days) {
        Master m = masters.get(phone);
        long now = System.currentTimeMillis();
        m.upUntil = now + days * 86400000L;
        queueMessage(phone, "master", "BEGIN_DATE_UP", date(now), 0);
    }

    /** Makes a registered client the admin of a company (sends SET_ADMIN). */
    public synchronized Company makeCompanyAdmin(String phone, String companyName) {
        Company c = new Company();
        c.name = companyName;
        c.adminPhone = phone;
        companies.put(companyName, c);
        users.get(phone).company = companyName;
        queueMessage(phone, "client", "SET_ADMIN", companyName, 0);
        return c;
    }

    /**
     * Creates an order from a registered client (type 1: to master masterId; 2: to all masters of
     * the service in the client's city, searching at once) and tells the client by a will_answer=2
     * message, from which the search can be started or stopped. Masters get it through
     * master_receive_new_order. Null if the client is not registered.
     */
    public synchronized Order addOrder(String clientPhone, int serviceId, String address, String dateTime,
                                       String text, int type, int masterId) {
        User u = users.get(clientPhone);
        if (u == null) return null;
        Order o = new Order();
        o.id = nextOrderId++;
        o.clientPhone = o.phoneClienta = clientPhone;
        o.clientId = u.idReg;
        o.city = u.city;
        o.regionCode = u.regionCode;
        o.company = u.company;
        o.serviceId = serviceId;
        o.address = address;
        o.dateTime = dateTime;
        o.text = text;
        o.type = type;
        o.masterId = type == 1 ? masterId : 0;
        o.searching = o.searched = type == 2;
        o.date = date(System.currentTimeMillis());
        orders.put(o.id, o);
        Master to = masterById(o.masterId);
        Message m = queueMessage(clientPhone, "client", "Заказ №" + o.id + " (" + SERVICES[serviceId] + ")",
                type == 1 && to != null
                        ? "Заказ отправлен Мастеру " + to.fio() + ". Если Мастер не ответит, Вы можете открыть заказ всем Мастерам."
                        : "Идёт поиск Мастеров по Вашему заказу. Поиск можно остановить.", 2);
        m.aaa = o.id;
        return o;
    }

    /** The requests received with this command, in order. */
    public synchronized List<JSONObject> requests(String command) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject q : requests) if (command.equals(q.optString("command"))) l.add(q);
        return l;
    }

    /** The user with this id_REG, or null. */
    public synchronized User userById(int id) {
        for (User u : users.values()) if (u.idReg == id) return u;
        return null;
    }

    /** The (not deleted) master profile with this id_REG, or null. */
    public synchronized Master masterById(int id) {
        for (Master m : masters.values()) if (m.idReg == id && !m.deleted) return m;
        return null;
    }

    // ------------------------------------------------------------------ internals

    static String date(long ms) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date(ms));
    }

    void addCity(String city, String code) {
        if (city == null || city.isEmpty() || code == null || code.isEmpty()) return;
        List<String> l = cities.computeIfAbsent(code, k -> new ArrayList<>());
        if (!l.contains(city)) l.add(city);
    }

    /** The user a request names by id (any of the keys given) or else by phone. */
    User user(JSONObject q, String idKey) {
        User u = userById(q.optInt(idKey, 0));
        return u != null ? u : users.get(q.optString("phone"));
    }

    boolean raised(Master m) {
        return m.upUntil > System.currentTimeMillis();
    }

    /** Visible, not blocked, not deleted masters offering the service in the city: raised, PRO, rating first. */
    List<Master> matching(int service, String city) {
        List<Master> l = new ArrayList<>();
        for (Master m : masters.values()) {
            User u = users.get(m.phone);
            if (!m.deleted && m.visibleOrNot == 0 && m.blockUnblock != 1 && service >= 0 && service < 10
                    && m.chk[service] && u != null && u.city.equals(city)) l.add(m);
        }
        l.sort((a, b) -> raised(a) != raised(b) ? (raised(a) ? -1 : 1)
                : a.proStatus != b.proStatus ? b.proStatus - a.proStatus
                : a.ratingAvg() != b.ratingAvg() ? Double.compare(b.ratingAvg(), a.ratingAvg())
                : a.idReg - b.idReg);
        return l;
    }

    boolean hasPhoto(Master m, String name) {
        Map<String, String> p = photos.get(m.phone);
        return p != null && p.get(name) != null && !p.get(name).isEmpty();
    }

    String photo(Master m, String name) {
        return hasPhoto(m, name) ? photos.get(m.phone).get(name) : "";
    }

    /** One master as get_master and check_profil_master send it: profile frame, then the avatar. */
    void sendMaster(Conn c, Master m) throws JSONException {
        JSONObject o = new JSONObject().put("id_REG", m.idReg).put("surname", m.surname).put("name", m.name)
                .put("otchestvo", m.otchestvo).put("city", users.get(m.phone).city)
                .put("specializacii", m.specializacii()).put("photo_pasport", hasPhoto(m, "photo_pasport") ? 1 : 0)
                .put("about", m.about).put("rating_AVG", m.ratingAvg()).put("rating_count", m.reviews.size())
                .put("flag_up", raised(m) ? "1" : "0");
        c.send(o);
        c.photo(photo(m, "photo_master"));
    }

    /** The first number in a price text, or -1 if it has none. */
    static int digits(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{1,9}").matcher(s == null ? "" : s);
        return m.find() ? Integer.parseInt(m.group()) : -1;
    }

    /** Queues a control message unless the same one is still waiting. */
    void control(String phone, String type, String title, String value) {
        for (Message m : messages.getOrDefault(phone, new ArrayList<>()))
            if (!m.delivered && m.title.equals(title) && m.message.equals(value)) return;
        queueMessage(phone, type, title, value, 0);
    }

    /** The server's record decides city and region: tell the app when it holds other values. */
    void correctPlace(User u, String city, String regionCode) {
        if (!u.city.isEmpty() && !u.city.equals(city)) control(u.phone, u.type, "CITY", u.city);
        if (!u.regionCode.isEmpty() && !u.regionCode.equals(regionCode)) control(u.phone, u.type, "REGION_CODE", u.regionCode);
    }

    /** Tells a master (once) that the order is off for him. */
    void rejectOrder(Order o, int masterId) {
        Master m = masterById(masterId);
        if (o.rejected.add(masterId) && m != null) queueMessage(m.phone, "master", "REJECT_ORDER", Integer.toString(o.id), 0);
    }

    Order ownOrder(JSONObject q, String key) {
        Order o = orders.get(q.optInt(key, 0));
        return o != null && o.clientPhone.equals(q.optString("phone")) ? o : null;
    }

    // ------------------------------------------------------------------ registration and sync

    void checkConnect(JSONObject q, Conn c) {
        User u = user(q, "id_reg");
        c.send(u != null ? "Ok: id_REG " + u.idReg + " registered" : "Ok: new installation");
    }

    void getTypeReg(JSONObject q, Conn c) throws JSONException {
        c.send(new JSONObject().put("TYPE_REG", typeReg).put("ROBOT_PHONE", robotPhone));
    }

    void sms(JSONObject q, Conn c) {
        String phone = q.optString("phone");
        if (!phone.matches("\\d{10}")) {
            c.send("Error");
            return;
        }
        smsCodes.put(phone, q.optString("code"));
        c.send("Ok");
    }

    void reg(JSONObject q, Conn c) {
        String phone = q.optString("phone");
        String sent = smsCodes.get(phone);
        String code = q.optString("code");
        boolean ok = sent == null || sent.equals(code) || (robotPhone.length() > 6 && robotPhone.substring(6).equals(code));
        if (!phone.matches("\\d{10}") || !ok) {
            c.send("");
            return;
        }
        User u = addUser(phone, q.optString("type"), q.optString("city"), q.optString("region_code"));
        u.ipClient = q.optString("ip_client");
        c.send(u.idReg);
    }

    void syncData(JSONObject q, Conn c) throws JSONException {
        User u = user(q, "id_REG");
        if (u == null) {
            c.send("{}");
            return;
        }
        c.send(new JSONObject().put("id_REG", u.idReg).put("phone", u.phone).put("type", u.type)
                .put("city", u.city).put("region_code", u.regionCode));
    }

    void getRegionCode(JSONObject q, Conn c) {
        User u = userById(q.optInt("id_REG", 0));
        c.send(u != null ? u.regionCode : "");
    }

    void getTopCity(JSONObject q, Conn c) throws JSONException {
        JSONArray names = new JSONArray(), codes = new JSONArray();
        for (Map.Entry<String, List<String>> e : cities.entrySet())
            for (String city : e.getValue()) {
                names.put(city);
                codes.put(e.getKey());
            }
        c.send(new JSONObject().put("json_city", names).put("json_city_code", codes));
    }

    void setRegionCity(JSONObject q, Conn c) {
        User u = userById(q.optInt("id_REG", 0));
        String city = q.optString("city"), code = q.optString("region_code");
        if (u == null || city.isEmpty() || code.isEmpty()) {
            c.send("Not_Ok");
            return;
        }
        u.city = city;
        u.regionCode = code;
        addCity(city, code);
        c.send("Ok");
    }

    void count(JSONObject q, Conn c) throws JSONException {
        User u = users.get(q.optString("phone"));
        if (u == null) {
            c.send("-1");
            return;
        }
        correctPlace(u, q.optString("city"), q.optString("region_code"));
        JSONObject o = new JSONObject().put("company", u.company);
        if (q.has("ver")) o.put("cur_version", curVersion != null ? curVersion : q.getString("ver"));
        if ("master".equals(q.optString("type"))) {
            Master m = masters.get(u.phone);
            boolean has = m != null && !m.deleted;
            int got = 0;
            for (Order x : orders.values()) if (x.sentTo.contains(u.idReg)) got++;
            o.put("count", Integer.toString(got))
                    .put("block_unblock", has ? m.blockUnblock : -1)
                    .put("PRO_status", has ? m.proStatus : -1)
                    .put("rating", has ? m.ratingAvg() + "/" + m.reviews.size() : "")
                    .put("id_REG", has ? u.idReg : 0);
            if (has) o.put("count_view_json", new JSONObject().put("count_view", m.countView)
                    .put("show_count_view", 1).put("date_last_view", m.dateLastView).toString());
        } else {
            int n = 0;
            for (Master m : masters.values())
                if (!m.deleted && m.visibleOrNot == 0 && m.blockUnblock != 1 && users.get(m.phone).city.equals(u.city)) n++;
            o.put("count", Integer.toString(n));
        }
        c.send(o);
    }

    void change(JSONObject q, Conn c) {
        User u = users.get(q.optString("phone"));
        if (u == null || u.idReg != q.optInt("id_REG", 0)) {
            c.send("-1");
            return;
        }
        long now = System.currentTimeMillis();
        if (now - u.lastChange < 60000) {
            c.send("NotChange");
            return;
        }
        u.type = q.optString("type");
        u.lastChange = now;
        c.send("Welcome");
    }

    void updateDbFindorder(JSONObject q, Conn c) {
        User u = users.get(q.optString("phone"));
        if (u != null) correctPlace(u, q.optString("city"), q.optString("region"));
        // write-only: the app closes without reading
    }

    void newReadMsg(JSONObject q, Conn c) throws JSONException {
        List<Message> l = new ArrayList<>();
        for (Message m : messages.getOrDefault(q.optString("phone"), new ArrayList<>()))
            if (!m.delivered) l.add(m);
        c.send(l.size());
        for (Message m : l) {
            m.delivered = true;
            c.send(m.json());
        }
    }

    void readBk(JSONObject q, Conn c) throws JSONException {
        c.send(new JSONObject().put("BK_TYPE", bkType).put("BK_COST", bkCost).put("BK_NUMBER_PAY", bkNumberPay)
                .put("BK_TEXT_PRO", bkTextPro).put("BK_TEXT_UP", bkTextUp).put("BONUS_SHOW", bonusShow)
                .put("BONUS_COUNT_REKLAM", bonusCountReklam));
    }

    // ------------------------------------------------------------------ orders

    void masterReceiveNewOrder(JSONObject q, Conn c) throws JSONException {
        Master m = masters.get(q.optString("phone"));
        User u = users.get(q.optString("phone"));
        if (m == null || u == null || m.deleted || m.visibleOrNot != 0 || m.blockUnblock == 1) {
            c.send("");
            return;
        }
        for (Order o : orders.values()) {
            if (o.cancelled || o.acceptedMaster != 0 || o.sentTo.contains(m.idReg) || o.rejected.contains(m.idReg)
                    || o.clientPhone.equals(m.phone)) continue;
            boolean mine = o.masterId == m.idReg;
            boolean open = o.searching && m.chk[o.serviceId] && u.city.equals(o.city)
                    && (o.company.isEmpty() || o.company.equals(u.company));
            if (!mine && !open) continue;
            o.sentTo.add(m.idReg);
            Message offer = queueMessage(o.clientPhone, "client", "Мастер получил заказ (" + SERVICES[o.serviceId] + ")",
                    "Мастер " + m.fio() + " получил Ваш заказ №" + o.id + ". Вы можете принять его или отказаться.", 3);
            offer.aaa = o.id;
            offer.mark = m.idReg;
            offer.phoneMaster = m.phone;
            offer.sendPhone = m.sendPhone;
            c.send(new JSONObject().put("service_name", SERVICES[o.serviceId]).put("id_REG_clienta", o.clientId)
                    .put("phone_clienta", o.phoneClienta).put("date_order", o.date)
                    .put("detali_address", o.address).put("detali_date_time", o.dateTime).put("detali_text", o.text)
                    .put("id_Order", o.id).put("order_type", mine ? "1" : "2"));
            return;
        }
        c.send("");
    }

    /**
     * The order form's command (Client_Vizov_Mastera): the order joins the order state, so
     * master_receive_new_order hands it to the chosen master (type 1) or to each master of the
     * service and city (type 2), with the phone the form gives; the reply is its id, "" for an
     * unregistered client.
     */
    void newOrder(JSONObject q, Conn c) throws JSONException {
        Order o = addOrder(q.getString("phone"), q.getInt("service_id"), q.getString("detali_address"),
                q.getString("detali_date_time"), q.getString("detali_text"), q.getInt("order_type"),
                q.getInt("id_REG_mastera"));
        if (o == null) {
            c.send("");
            return;
        }
        if (!q.optString("phone_clienta").isEmpty()) o.phoneClienta = q.getString("phone_clienta");
        c.send(o.id);
    }

    void startFindMaster(JSONObject q, Conn c) {
        Order o = ownOrder(q, "_id_NewOrder");
        if (o == null) c.send("");
        else if (o.cancelled || o.acceptedMaster != 0) c.send("Error");
        else if (o.searching) c.send("Doing");
        else {
            o.searching = o.searched = true;
            c.send("Ok");
        }
    }

    void stopFindMaster(JSONObject q, Conn c) {
        Order o = ownOrder(q, "_id_NewOrder");
        if (o == null) c.send("");
        else if (o.searching) {
            o.searching = false;
            c.send("Ok");
        } else c.send(o.searched ? "Done" : "Error");
    }

    void acceptMaster(JSONObject q, Conn c) {
        Order o = ownOrder(q, "id_order");
        Master m = masterById(q.optInt("id_REG_Master", 0));
        if (o == null || m == null || o.cancelled || !o.sentTo.contains(m.idReg)) {
            c.send("");
            return;
        }
        o.acceptedMaster = m.idReg;
        o.searching = false;
        queueMessage(m.phone, "master", "Клиент выбрал Вас (" + SERVICES[o.serviceId] + ")",
                "Заказ №" + o.id + ": " + o.address + ", " + o.dateTime + ". Телефон клиента: " + o.clientPhone, 0);
        for (int id : o.sentTo) if (id != m.idReg) rejectOrder(o, id);
        c.send(m.fio());
    }

    void rejectMaster(JSONObject q, Conn c) {
        Order o = ownOrder(q, "id_order");
        int id = q.optInt("id_REG_Master", 0);
        if (o == null || !o.sentTo.contains(id)) {
            c.send("Error");
            return;
        }
        if (o.acceptedMaster == id) o.acceptedMaster = 0;
        rejectOrder(o, id);
        c.send("Ok");
    }

    void canselOrder(JSONObject q, Conn c) {
        Order o = orders.get(q.optInt("id_order", 0));
        if (o == null) c.send("");
        else if (!o.clientPhone.equals(q.optString("phone"))) c.send("Error");
        else if (o.cancelled) c.send("Canseled");
        else {
            o.cancelled = true;
            o.searching = false;
            for (int id : o.sentTo) rejectOrder(o, id);
            c.send("Ok");
        }
    }

    void getOrderStat(JSONObject q, Conn c) throws JSONException {
        Order o = orders.get(q.optInt("id_ORDER", 0));
        if (o == null || !(o.clientPhone.equals(q.optString("phone")) || o.sentTo.contains(q.optInt("id_REG", 0)))) {
            c.send("");
            return;
        }
        Master a = masterById(o.acceptedMaster);
        String status = o.cancelled ? "Отменён"
                : a != null ? "Мастер выбран: " + a.fio()
                : o.searching ? "Идёт поиск Мастеров"
                : o.sentTo.isEmpty() ? "Ожидает Мастера" : "Отправлен Мастеру";
        c.send(new JSONObject().put("type", o.type == 1 ? "Персональный" : "Общий (всем Мастерам)")
                .put("status", status).put("date_order", o.date).put("bbb_count", o.sentTo.size()));
    }

    void otziv(JSONObject q, Conn c) throws JSONException {
        Order o = orders.get(q.optInt("id_ORDER", 0));
        Master m = masterById(q.optInt("id_REG_mastera", 0));
        String r;
        if (o == null || m == null || o.clientId != q.optInt("id_REG_clienta", 0)) r = "Заказ не найден";
        else {
            r = "Ok";
            for (Review x : m.reviews) if (x.idOrder == o.id) r = "Отзыв по этому заказу уже получен";
        }
        if (r.equals("Ok")) {
            Review v = new Review();
            v.idRegMaster = m.idReg;
            v.idOrder = o.id;
            v.idRegClient = o.clientId;
            v.date = q.optString("date_rating");
            v.text = q.optString("text_rating");
            v.ocenka = q.optDouble("ocenka", 0);
            m.reviews.add(v);
        }
        c.send(new JSONObject().put("str_text", r));
    }

    // ------------------------------------------------------------------ search and profiles seen by clients

    void getMaster(JSONObject q, Conn c) throws JSONException {
        int service = q.optInt("service_id", 0);
        int from = digits(q.optString("cost_OT")), to = digits(q.optString("cost_DO"));
        Set<Integer> seen = new LinkedHashSet<>();
        String early = q.optString("chk_look_early");
        if (!early.isEmpty()) {
            JSONArray a = new JSONObject(early).optJSONArray("json_array");
            for (int i = 0; a != null && i < a.length(); i++) seen.add(a.optInt(i));
        }
        String[] words = q.optString("chk_words").trim().toLowerCase(Locale.ROOT).split("\\s+");
        String company = q.optString("company_name", "0");
        List<Master> l = new ArrayList<>();
        for (Master m : matching(service, q.optString("city"))) {
            int cost = digits(m.cost[service]);
            if (cost >= 0 && ((from >= 0 && cost < from) || (to >= 0 && cost > to))) continue;
            if (q.optInt("chk_foto_master") == 1 && !hasPhoto(m, "photo_master")) continue;
            if (q.optInt("chk_foto_passport") == 1 && !hasPhoto(m, "photo_pasport")) continue;
            if (q.optInt("chk_foto_work") == 1 && !(hasPhoto(m, "photo_work1") || hasPhoto(m, "photo_work2")
                    || hasPhoto(m, "photo_work3") || hasPhoto(m, "photo_work4") || hasPhoto(m, "photo_work5"))) continue;
            if (seen.contains(m.idReg)) continue;
            if (!company.equals("0") && !company.isEmpty() && !company.equals(users.get(m.phone).company)) continue;
            if (!words[0].isEmpty()) {
                String hay = (m.about + " " + String.join(" ", m.text)).toLowerCase(Locale.ROOT);
                boolean any = false;
                for (String w : words) any |= hay.contains(w);
                if (!any) continue;
            }
            l.add(m);
        }
        c.send(l.size());
        for (Master m : l) sendMaster(c, m);
    }

    void checkProfilMaster(JSONObject q, Conn c) throws JSONException {
        List<Master> l = matching(q.optInt("service_id", 0), q.optString("city"));
        int pos = 0;
        for (int i = 0; i < l.size(); i++) if (l.get(i).idReg == q.optInt("id_REG", 0)) pos = i + 1;
        c.send(new JSONObject().put("position", pos).put("count", l.size()));
        if (pos > 0) sendMaster(c, l.get(pos - 1));
    }

    void getPhotoWork(JSONObject q, Conn c) {
        Master m = masterById(q.optInt("id_REG", 0));
        List<String> l = new ArrayList<>();
        for (int i = 1; m != null && i <= 5; i++) if (hasPhoto(m, "photo_work" + i)) l.add(photo(m, "photo_work" + i));
        c.send(l.size());
        for (String p : l) c.photo(p);
    }

    void getOtziv(JSONObject q, Conn c) throws JSONException {
        Master m = masterById(q.optInt("id_REG", 0));
        List<Review> l = m == null ? new ArrayList<>() : m.reviews;
        c.send(l.size());
        for (Review r : l) {
            String o = r.ocenka == Math.rint(r.ocenka) ? Integer.toString((int) r.ocenka) : Double.toString(r.ocenka);
            c.send(new JSONObject().put("date_rating", r.date).put("text_rating", r.text).put("ocenka", o));
        }
    }

    void preview(JSONObject q, Conn c) {
        Master m = masterById(q.optInt("id_REG_mastera", 0));
        if (m != null && !m.phone.equals(q.optString("phone"))) {
            m.countView++;
            m.dateLastView = date(System.currentTimeMillis());
        }
        c.send(m != null ? "Ok" : "Not_Found");
    }

    // ------------------------------------------------------------------ the master's own profile

    void addProfilMaster(JSONObject q, Conn c) throws JSONException {
        User u = users.get(q.optString("phone"));
        if (u == null) {
            c.send(new JSONObject().put("msg", "Not_Found"));
            return;
        }
        Master m = masters.get(u.phone);
        String msg, text;
        if (m == null) {
            m = new Master();
            masters.put(u.phone, m);
            msg = "Create";
            text = "Добро пожаловать! Ваш профиль Мастера создан.";
        } else if (m.deleted) {
            m.deleted = false;
            msg = "Comeback";
            text = "С возвращением! Ваш профиль Мастера восстановлен.";
        } else {
            msg = "Welcome";
            text = "Ваш профиль успешно обновлен!";
        }
        m.idReg = u.idReg;
        m.phone = u.phone;
        m.surname = q.optString("surname");
        m.name = q.optString("name");
        m.otchestvo = q.optString("otchestvo");
        m.about = q.optString("about");
        m.visibleOrNot = q.optInt("visible_or_not", 0);
        m.sendPhone = q.optInt("send_phone", 0);
        JSONObject s = new JSONObject(q.optString("specializacii", "{}"));
        JSONArray a = s.optJSONArray("json_chk"), b = s.optJSONArray("json_spec_cost"), t = s.optJSONArray("json_spec_text");
        for (int i = 0; i < 10; i++) {
            m.chk[i] = a != null && a.optBoolean(i);
            m.cost[i] = b != null ? b.optString(i, "") : "";
            m.text[i] = t != null ? t.optString(i, "") : "";
        }
        c.send(new JSONObject().put("msg", msg).put("message", text));
    }

    void savePhoto(JSONObject q, Conn c) throws IOException, JSONException {
        int parts = q.optInt("parts", 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; parts != 0 && i < parts + 1; i++) sb.append(c.read());
        String name = q.optString("name_photo");
        if (!Arrays.asList(PHOTO_NAMES).contains(name) || !users.containsKey(q.optString("phone"))) {
            c.send(new JSONObject().put("msg", "Error"));
            return;
        }
        Map<String, String> p = photos.computeIfAbsent(q.optString("phone"), k -> new HashMap<>());
        if (parts == 0) {
            p.remove(name);
            c.send(new JSONObject().put("msg", "Photo_deleted"));
        } else {
            p.put(name, sb.toString());
            c.send(new JSONObject().put("msg", "Photo_saved"));
        }
    }

    void delProfil(JSONObject q, Conn c) throws JSONException {
        Master m = masters.get(q.optString("phone"));
        if (m != null) m.deleted = true;
        photos.remove(q.optString("phone"));
        c.send(new JSONObject().put("msg", "Del_Profil_Ok"));
    }

    void restoreProfil(JSONObject q, Conn c) throws JSONException {
        Master m = masters.get(q.optString("phone"));
        if (m == null || m.deleted) {
            c.send("");
            return;
        }
        JSONArray ids = new JSONArray();
        for (String n : PHOTO_NAMES) ids.put(hasPhoto(m, n) ? 1 : 0);
        c.send(new JSONObject().put("surname", m.surname).put("name", m.name).put("otchestvo", m.otchestvo)
                .put("about", m.about).put("specializacii", m.specializacii()).put("block_unblock", m.blockUnblock)
                .put("list_id", ids));
        for (String n : PHOTO_NAMES) if (hasPhoto(m, n)) c.photo(photo(m, n));
    }

    // ------------------------------------------------------------------ companies

    void addCompanyMaster(JSONObject q, Conn c) {
        User admin = user(q, "id_reg");
        Company co = admin == null ? null : companies.get(admin.company);
        if (co == null || !co.adminPhone.equals(admin.phone)) {
            c.send("");
            return;
        }
        String flag = q.optString("flag_company"), phone = q.optString("master_phone");
        User u = users.get(phone);
        if (flag.equals("0")) {
            if (u == null || !co.members.containsKey(phone)) {
                c.send("no_phone");
                return;
            }
            co.members.remove(phone);
            u.company = "";
            queueMessage(phone, "master", "SET_ADMIN", "0", 0);
            c.send("yes");
            return;
        }
        if (u == null) c.send("no_phone");
        else if (!u.city.equals(admin.city)) c.send("no_city");
        else if (!u.regionCode.equals(admin.regionCode)) c.send("no_region_code");
        else if (!"master".equals(u.type)) c.send("no_type");
        else {
            co.members.put(phone, date(System.currentTimeMillis()));
            u.company = co.name;
            queueMessage(phone, "master", "SET_ADMIN", co.name, 0);
            c.send("yes");
        }
    }

    void companyMasterGet(JSONObject q, Conn c) throws JSONException {
        User admin = userById(q.optInt("id_REG", 0));
        Company co = companies.get(q.optString("company_name"));
        JSONArray a = new JSONArray();
        if (admin != null && co != null && co.adminPhone.equals(admin.phone))
            for (Map.Entry<String, String> e : co.members.entrySet()) {
                User u = users.get(e.getKey());
                Master m = masters.get(e.getKey());
                boolean has = m != null && !m.deleted;
                a.put(new JSONObject().put("_id", u.idReg).put("surname", has ? m.surname : "")
                        .put("name", has ? m.name : "").put("otchestvo", has ? m.otchestvo : "")
                        .put("client_phone", u.phone).put("client_city", u.city)
                        .put("client_region_code", u.regionCode).put("info", "В компании с " + e.getValue()));
            }
        c.send(a);
    }

    // ------------------------------------------------------------------ payments (recorded, never granting)

    PaymentClaim claim(String kind, JSONObject q) {
        PaymentClaim p = new PaymentClaim();
        p.kind = kind;
        p.phone = q.optString("phone");
        p.at = System.currentTimeMillis();
        p.request = q;
        payments.add(p);
        return p;
    }

    void checkPay(JSONObject q, Conn c) {
        if (!users.containsKey(q.optString("phone"))) {
            c.send("NotAdded");
            return;
        }
        for (PaymentClaim p : payments)
            if (p.kind.equals("check_pay") && p.phone.equals(q.optString("phone"))
                    && System.currentTimeMillis() - p.at < 15 * 60000) {
                c.send("NotAdded");
                return;
            }
        claim("check_pay", q);
        c.send("Added");
    }

    void confirmGetUp(JSONObject q, Conn c) {
        if (!users.containsKey(q.optString("phone"))) {
            c.send("Error");
            return;
        }
        claim("confirm_get_up", q);
        c.send("Ok");
    }

    void buyProStatus(JSONObject q, Conn c) {
        claim("buy_pro_status", q);
        Master m = masters.get(q.optString("phone"));
        c.send(m != null && m.proStatus > 0 ? "Cur_Yes" : "Error");
    }

    void profilUp(JSONObject q, Conn c) {
        claim("profil_up", q);
        Master m = masters.get(q.optString("phone"));
        c.send(m != null && raised(m) ? "Cur_Yes" : "Error");
    }

    /** The free raise earned by watching ads: no payment; for the master whose id_reg is sent. */
    void upReklama(JSONObject q, Conn c) throws JSONException {
        String ver = q.optString("version");
        if (ver.isEmpty()) {
            c.send("b");
            return;
        }
        Master m = null;
        for (Master x : masters.values()) if (x.idReg == q.optInt("id_reg")) m = x;
        JSONObject o = new JSONObject().put("ver_chk", ver);
        if (m == null) {
            c.send(o.put("block", 0));
            return;
        }
        if (m.blockUnblock == 1) {
            c.send(o.put("block", -1));
            return;
        }
        o.put("block", 1);
        long now = System.currentTimeMillis();
        if (m.deleted) o.put("result", "Not_Found");
        else if (raised(m)) o.put("result", "Second").put("bonus_date_on_server", date(m.upUntil));
        else {
            m.upUntil = now + Math.max(1, q.optInt("count_days", 1)) * 86400000L;
            o.put("result", "Ok");
        }
        c.send(o);
    }
}
