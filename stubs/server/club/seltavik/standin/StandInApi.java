package club.seltavik.standin;

import club.seltavik.app.network.Encryptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

/**
 * Part of the stand-in server (stubs/server): the endpoints and their in-memory state. Members,
 * conversations, boards, favourites, blocks, footprints, gold and uploaded files live here; every
 * reply is computed from the request and that state. Site texts, prefectures, cities and option
 * labels come from site.properties and cities.tsv beside this class.
 */
public class StandInApi {
    public static final int START_GOLD = 50;
    public static final int LOGIN_BONUS = 10;
    public static final int INVITATION_BONUS = 30;
    public static final int MESSAGE_COST = 5;
    public static final int BOARD_COST = 5;
    public static final int RANDOM_COST = 10;
    public static final int PHOTO_COST = 10;
    public static final int MOVIE_COST = 20;
    public static final int UNLIMIT_COST = 30;
    private static final int[] REPLY_LIMITS = {10, 20, 30, 50};
    private static final int RANDOM_RECIPIENTS = 10;
    private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");

    /** One request: the path and the fields, with an optional uploaded file. */
    public static final class Request {
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public String fileType;
        public byte[] file;

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** An uploaded photo or movie. */
    public static final class Media {
        public final String key;
        public final byte[] bytes;
        public final String mime;
        public final Member owner;
        final Set<Member> unlockedBy = new HashSet<>();
        /** Set when the service has taken the file down; it is then listed as deleted. */
        public boolean deleted;

        Media(String key, byte[] bytes, String mime, Member owner) {
            this.key = key;
            this.bytes = bytes;
            this.mime = mime;
            this.owner = owner;
        }

        boolean isMovie() {
            return mime.startsWith("video/");
        }
    }

    public static final class Member {
        public final int id;
        public final String apiKey;
        public String key;
        public String password;
        public String name;
        public int sex;
        public int ken;
        public int city;
        public String birthday;
        public String boardText = "";
        public int job;
        public int type;
        public int height;
        public int salary;
        public int avatar;
        public String randomDenial = "0";
        public String settingBoard = "1";
        public String invitationCode;
        public String mail;
        public String mailPassword;
        public int gold = START_GOLD;
        public Media photo;
        long registered;
        long lastAccess;
        LocalDate lastBonus;
        int pendingBonus;
        boolean usedInvitation;
        boolean sawTopDialog;
        public final Set<Member> favorites = new LinkedHashSet<>();
        public final Set<Member> blocks = new HashSet<>();
        public final Set<Member> unlimits = new HashSet<>();
        /** Who viewed this member's profile, and when, most recent last. */
        public final Map<Member, Long> footprints = new LinkedHashMap<>();

        Member(int id, String apiKey) {
            this.id = id;
            this.apiKey = apiKey;
        }
    }

    public static final class Board {
        public final String key;
        public final Member owner;
        public final String title;
        public final String body;
        final long time;
        public final int replyLimit;
        public int replies;
        public final Media photo;
        final Media movie;

        Board(String key, Member owner, String title, String body, long time, int replyLimit, Media file) {
            this.key = key;
            this.owner = owner;
            this.title = title;
            this.body = body;
            this.time = time;
            this.replyLimit = replyLimit;
            this.photo = file != null && !file.isMovie() ? file : null;
            this.movie = file != null && file.isMovie() ? file : null;
        }
    }

    public static final class Message {
        public final Member from;
        public final Member to;
        public final String body;
        final long time;
        public final Media photo;
        final Media movie;
        /** False when the recipient had blocked the sender: only the sender sees it. */
        final boolean delivered;
        public boolean read;

        Message(Member from, Member to, String body, long time, Media file, boolean delivered) {
            this.from = from;
            this.to = to;
            this.body = body;
            this.time = time;
            this.photo = file != null && !file.isMovie() ? file : null;
            this.movie = file != null && file.isMovie() ? file : null;
            this.delivered = delivered;
        }

        boolean visibleTo(Member viewer) {
            return from == viewer || (to == viewer && delivered);
        }
    }

    /** The messages between two members, of one kind: "1" random, "2" personal, "3" notice. */
    public static final class Conversation {
        final Member a;
        final Member b;
        public final String actionType;
        public final List<Message> messages = new ArrayList<>();
        /** Members whose home list shows it; a delete takes the member out until a new message. */
        final Set<Member> listedFor = new HashSet<>();

        Conversation(Member a, Member b, String actionType) {
            this.a = a;
            this.b = b;
            this.actionType = actionType;
        }

        Member partnerOf(Member member) {
            return member == a ? b : a;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Properties site = new Properties();
    private final Map<Integer, List<String[]>> cities = new HashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Member> membersByKey = new HashMap<>();
    private final Map<String, Board> boards = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<String, Integer> settledOrders = new HashMap<>();
    public final List<String> inquiries = new ArrayList<>();
    public final List<String> reports = new ArrayList<>();
    public final Member service;
    private int nextId = 1001;
    private long clock;
    private String forceType;
    private String latestVersion = "0";
    private Map<String, String> topDialog;

    public StandInApi() {
        try (InputStream in = StandInApi.class.getResourceAsStream("site.properties")) {
            site.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                StandInApi.class.getResourceAsStream("cities.tsv"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] cols = line.split("\t");
                if (cols.length == 3) {
                    cities.computeIfAbsent(Integer.parseInt(cols[0]), k -> new ArrayList<>())
                            .add(new String[]{cols[1], cols[2]});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        service = new Member(1, newKey("m"));
        service.name = site.getProperty("service.name");
        service.birthday = "";
        service.password = token(16);
        service.key = token(32);
        membersByKey.put(service.apiKey, service);
    }

    // ---------------------------------------------------------------- operator and test calls

    /** A newly registered member, as api_register makes it. */
    public synchronized Member register(String name, int sex, int ken, String birthday) {
        Member member = new Member(nextId++, newKey("m"));
        member.key = token(32);
        member.password = token(12);
        member.invitationCode = token(8).toUpperCase();
        member.name = name;
        member.sex = sex;
        member.ken = ken;
        member.birthday = birthday;
        member.registered = tick();
        member.lastAccess = member.registered;
        members.add(member);
        membersByKey.put(member.apiKey, member);
        deliver(service, member, site.getProperty("notice.welcome"), null, "3", true);
        return member;
    }

    /** Sends a personal message, as api_message_post does for a member. */
    public synchronized Message sendMessage(Member from, Member to, String body) {
        return deliver(from, to, body, null, "2", true);
    }

    /** Sends a message with an uploaded file (or none), of a kind: "1" random, "2" personal. */
    public synchronized Message sendMessage(Member from, Member to, String body, Media file, String actionType) {
        return deliver(from, to, body, file, actionType, true);
    }

    /** Stores an uploaded file for its owner. */
    public synchronized Media upload(Member owner, byte[] bytes, String mime) {
        Media item = new Media(newKey(mime.startsWith("video/") ? "v" : "p"), bytes, mime, owner);
        media.put(item.key, item);
        return item;
    }

    public synchronized Board postBoard(Member owner, String title, String body, int limitIndex, Media file) {
        Board board = new Board(newKey("b"), owner, title, body, tick(),
                REPLY_LIMITS[Math.max(0, Math.min(limitIndex, REPLY_LIMITS.length - 1))], file);
        boards.put(board.key, board);
        return board;
    }

    /** The notice every launch must show first: type "1" only when versionCode is newer. */
    public synchronized void forceNotice(String type, int versionCode) {
        forceType = type;
        latestVersion = String.valueOf(versionCode);
    }

    /** A dialog the home list shows once to every member. */
    public synchronized void announce(String title, String message) {
        topDialog = new LinkedHashMap<>();
        topDialog.put("title", title);
        topDialog.put("message", message);
        for (Member member : members) member.sawTopDialog = false;
    }

    public synchronized Member member(String name) {
        for (Member member : members) {
            if (member.name.equals(name)) return member;
        }
        return null;
    }

    public synchronized List<Board> boards() {
        return new ArrayList<>(boards.values());
    }

    public synchronized Conversation conversation(Member one, Member other) {
        for (Conversation c : conversations) {
            if ((c.a == one && c.b == other) || (c.a == other && c.b == one)) return c;
        }
        return null;
    }

    /** The values api_login hands back, which the app keeps in its preferences. */
    public synchronized Map<String, String> loginValues(Member member) {
        Map<String, String> values = memberValues(member);
        values.put("profile_id", String.valueOf(member.id));
        return values;
    }

    // ---------------------------------------------------------------- dispatch

    synchronized Object handle(Request r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (name) {
            case "api_login.php": return login(r);
            case "api_register.php": return registerRequest(r);
            case "api_site_setting.php": return siteSetting(r);
            case "api_takeover.php": return takeover(r);
            case "image.php": return media.get(r.get("key"));
            case "api_movie.php": return media.get(r.get("api_key"));
        }
        Member me = auth(r);
        if (me == null) {
            return fail("401", "auth-0001", "error_default");
        }
        me.lastAccess = tick();
        switch (name) {
            case "api_top.php": return top(me, r);
            case "api_timeline.php":
            case "api_timeline_info.php": return timeline(me, r);
            case "api_message_post.php": return messagePost(me, r);
            case "api_access_user.php": return accessUser(me, r);
            case "api_profile.php":
            case "api_board_profile.php": return profile(me, r);
            case "api_board_list.php": return boardList(me, r);
            case "api_board_post.php": return boardPost(me, r);
            case "api_board_delete.php": return boardDelete(me, r);
            case "api_random_post.php": return randomPost(me, r);
            case "api_history.php": return history(me, r);
            case "api_action.php": return action(me, r);
            case "api_user_block.php": return block(me, r);
            case "api_point_check.php": return pointCheck(me, r, false);
            case "api_movie_check.php": return pointCheck(me, r, true);
            case "api_photo.php": return photo(me, r);
            case "api_profile_update.php": return profileUpdate(me, r);
            case "api_profile_check.php": return profileCheck(me);
            case "api_profile_takeover.php": return profileTakeover(me, r);
            case "api_invitation.php": return invitation(me, r);
            case "api_info_message_post.php": return inquiry(me, r);
            case "api_sales_item.php": return salesItems(me);
            case "api_settlement.php": return settlement(me, r);
        }
        return null;
    }

    private Member auth(Request r) {
        Member member = byId(r.get("id"));
        if (member == null || !member.password.equals(r.get("password")) || !member.key.equals(r.get("key"))) {
            return null;
        }
        return member;
    }

    private Member byId(String id) {
        for (Member member : members) {
            if (String.valueOf(member.id).equals(id)) return member;
        }
        return null;
    }

    /** A member key, or a board key standing for its owner. */
    private Member target(String apiKey) {
        Board board = boards.get(apiKey);
        return board != null ? board.owner : membersByKey.get(apiKey);
    }

    // ---------------------------------------------------------------- launch and registration

    private Object login(Request r) {
        String key = r.get("key");
        // id and password arrive encrypted with the key over their stored, encrypted form.
        Member member = byId(Encryptor.decrypt(key, Encryptor.decrypt(key, r.get("id"))));
        String password = Encryptor.decrypt(key, Encryptor.decrypt(key, r.get("password")));
        Map<String, Object> reply;
        if (member == null || !member.key.equals(key) || !member.password.equals(password)) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("user_none", "1");
            reply = ok(data);
            addForceNotice(data);
            return reply;
        }
        member.lastAccess = tick();
        Map<String, String> data = loginValues(member);
        data.put("user_none", "0");
        addForceNotice(data);
        reply = ok(data);
        LocalDate today = LocalDate.now(TOKYO);
        if (!today.equals(member.lastBonus)) {
            member.lastBonus = today;
            member.gold += LOGIN_BONUS;
            member.pendingBonus += LOGIN_BONUS;
            reply.put("login_point", String.valueOf(LOGIN_BONUS));
        }
        return reply;
    }

    private void addForceNotice(Map<String, String> data) {
        data.put("force_notifi", forceType == null ? "0" : "1");
        data.put("force_type", forceType == null ? "0" : forceType);
        data.put("version_code", latestVersion);
    }

    private Object registerRequest(Request r) {
        String invitation = r.get("invitation");
        Member inviter = invitation.isEmpty() ? null : byInvitation(invitation);
        if (!invitation.isEmpty() && inviter == null) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("regist_error", "1");
            Map<String, Object> reply = withDialog(ok(data), "invitation.title", "invitation.unknown");
            reply.put("regist_error", "1");
            return reply;
        }
        int sex = number(r.get("sex"));
        int ken = number(r.get("ken"));
        if (r.get("name").isEmpty() || sex < 1 || sex > 2 || ken < 1 || ken > 47 || age(r.get("birthday")) < 0) {
            return fail("400", "regist-0001", "error_default");
        }
        Member member = register(r.get("name"), sex, ken, r.get("birthday"));
        member.city = number(r.get("city"));
        if (inviter != null) {
            member.usedInvitation = true;
            member.gold += INVITATION_BONUS;
            inviter.gold += INVITATION_BONUS;
        }
        Map<String, String> data = memberValues(member);
        data.put("new_id", String.valueOf(member.id));
        data.put("regist_error", "0");
        return ok(data);
    }

    private Member byInvitation(String code) {
        for (Member member : members) {
            if (member.invitationCode.equalsIgnoreCase(code)) return member;
        }
        return null;
    }

    /** What the app stores in its preferences for a member. */
    private Map<String, String> memberValues(Member m) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("key", m.key);
        values.put("password", m.password);
        values.put("profile_name", m.name);
        values.put("profile_board", m.boardText);
        values.put("profile_sex_code", String.valueOf(m.sex));
        values.put("profile_ken", String.valueOf(m.ken));
        values.put("profile_city", String.valueOf(m.city));
        values.put("profile_job_code", String.valueOf(m.job));
        values.put("profile_type_code", String.valueOf(m.type));
        values.put("profile_height_code", String.valueOf(m.height));
        values.put("profile_salary_code", String.valueOf(m.salary));
        values.put("profile_avatar_code", String.valueOf(m.avatar));
        values.put("profile_birthday", m.birthday);
        values.put("setting_random_denial", m.randomDenial);
        values.put("setting_board", m.settingBoard);
        values.put("invitation_code", m.invitationCode);
        values.put("account_takeover", m.mail == null ? "0" : "1");
        return values;
    }

    private Object siteSetting(Request r) {
        String tag = r.get("tag");
        String id = r.get("setting_id");
        switch (tag) {
            case "notifi": {
                String detail = site.getProperty("notifi." + r.get("type"));
                if (detail == null) return fail("404", "site-0001", "error_api_404");
                Map<String, String> data = new LinkedHashMap<>();
                data.put("detail", detail);
                return ok(data);
            }
            case "city": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] city : cities.getOrDefault(number(id), List.of())) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("id", city[0]);
                    row.put("city_name", city[1]);
                    rows.add(row);
                }
                return ok(rows);
            }
            case "help":
                if (id.isEmpty()) {
                    List<Map<String, String>> rows = new ArrayList<>();
                    for (int i = 1; site.getProperty("help." + i + ".title") != null; i++) {
                        Map<String, String> row = new LinkedHashMap<>();
                        row.put("id", String.valueOf(i));
                        row.put("title", site.getProperty("help." + i + ".title"));
                        rows.add(row);
                    }
                    return ok(rows);
                }
                // a help topic, like a company page, is one title and its text
            case "company": {
                String title = site.getProperty(tag + "." + id + ".title");
                if (title == null) return fail("404", "site-0002", "error_api_404");
                Map<String, String> data = new LinkedHashMap<>();
                data.put("title", title);
                data.put("detail", site.getProperty(tag + "." + id + ".detail"));
                return ok(data);
            }
        }
        return fail("404", "site-0003", "error_api_404");
    }

    // ---------------------------------------------------------------- home list and timelines

    private Object top(Member me, Request r) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Conversation c : listedConversations(me)) {
            Member partner = c.partnerOf(me);
            Message last = lastVisible(c, me);
            Map<String, String> row = partnerFields(me, partner);
            row.put("api_key", partner.apiKey);
            row.put("action_type", c.actionType);
            row.put("body", last.body);
            row.put("format_date", format("MM/dd HH:mm", last.time));
            boolean unread = false;
            for (Message m : c.messages) {
                unread |= m.to == me && m.delivered && !m.read;
            }
            row.put("read_flg", unread ? "0" : "1");
            row.put("message_photo_flg", last.photo != null ? "1" : "0");
            row.put("message_movie_flg", last.movie != null ? "1" : "0");
            rows.add(row);
        }
        Map<String, Object> reply = ok(page(rows, r));
        reply.put("login_point", String.valueOf(me.pendingBonus));
        me.pendingBonus = 0;
        if (topDialog != null && !me.sawTopDialog) {
            me.sawTopDialog = true;
            reply.put("dialog", topDialog);
        }
        return reply;
    }

    private List<Conversation> listedConversations(Member me) {
        List<Conversation> listed = new ArrayList<>();
        for (Conversation c : conversations) {
            if (c.listedFor.contains(me) && !me.blocks.contains(c.partnerOf(me)) && lastVisible(c, me) != null) {
                listed.add(c);
            }
        }
        listed.sort(Comparator.comparingLong((Conversation c) -> lastVisible(c, me).time).reversed());
        return listed;
    }

    private Message lastVisible(Conversation c, Member me) {
        Message last = null;
        for (Message m : c.messages) {
            if (m.visibleTo(me)) last = m;
        }
        return last;
    }

    private Object timeline(Member me, Request r) {
        Member partner = target(r.get("api_key"));
        if (partner == null) return fail("404", "timeline-0001", "error_default");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("partner", partnerFields(me, partner));
        List<Map<String, String>> rows = new ArrayList<>();
        Conversation c = conversation(me, partner);
        if (c != null) {
            for (Message m : c.messages) {
                if (!m.visibleTo(me)) continue;
                if (m.to == me) m.read = true;
                rows.add(messageRow(me, m));
            }
        }
        data.put("message", rows);
        return ok(data);
    }

    private Map<String, String> messageRow(Member me, Message m) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("log_type", m.from == me ? "user" : "partner");
        row.put("body", m.body);
        row.put("date", format("yyyy/MM/dd", m.time));
        row.put("time", format("HH:mm", m.time));
        row.put("photo_flg", m.photo != null ? "1" : "0");
        row.put("photo_key", m.photo != null ? m.photo.key : "");
        row.put("photo_lock", m.photo != null && locked(me, m.photo) ? "1" : "0");
        row.put("photo_url", m.photo != null && !locked(me, m.photo) ? imageUrl(m.photo) : "");
        row.put("photo_delete", m.photo != null && m.photo.deleted ? "1" : "0");
        row.put("movie_flg", m.movie != null ? "1" : "0");
        row.put("movie_key", m.movie != null ? m.movie.key : "");
        row.put("movie_lock", m.movie != null && locked(me, m.movie) ? "1" : "0");
        row.put("movie_delete", m.movie != null && m.movie.deleted ? "1" : "0");
        return row;
    }

    private boolean locked(Member me, Media item) {
        return item.owner != me && !item.unlockedBy.contains(me);
    }

    private Object messagePost(Member me, Request r) {
        Board board = boards.get(r.get("api_key"));
        Member to = target(r.get("api_key"));
        if (to == null || to == me || to == service) return fail("400", "message-0001", "error_default");
        if (board != null && board.replies >= board.replyLimit) {
            return refused(new LinkedHashMap<>(), "message.title", "message.limit");
        }
        if (me.gold < MESSAGE_COST) return shortOfGold();
        Media file = uploaded(me, r);
        boolean delivered = !to.blocks.contains(me);
        Message message = deliver(me, to, r.get("message"), file, "2", delivered);
        if (!delivered) {
            return refused(messageRow(me, message), "message.title", "message.refused");
        }
        me.gold -= MESSAGE_COST;
        if (board != null) board.replies++;
        return ok(messageRow(me, message));
    }

    private Message deliver(Member from, Member to, String body, Media file, String actionType, boolean delivered) {
        Conversation c = conversation(from, to);
        if (c == null) {
            c = new Conversation(from, to, actionType);
            conversations.add(c);
        }
        Message message = new Message(from, to, body, tick(), file, delivered);
        c.messages.add(message);
        if (delivered) c.listedFor.add(to);
        if (!"1".equals(actionType) || from == service) c.listedFor.add(from);
        return message;
    }

    private Media uploaded(Member me, Request r) {
        if (r.file == null) return null;
        String mime = r.fileType == null || r.fileType.equals("null") ? "application/octet-stream" : r.fileType;
        return upload(me, r.file, mime);
    }

    // ---------------------------------------------------------------- members and profiles

    private Object accessUser(Member me, Request r) {
        List<Member> found = new ArrayList<>();
        for (Member m : members) {
            if (m != me && !me.blocks.contains(m) && matches(m, r)) found.add(m);
        }
        switch (r.get("search_sort")) {
            case "1": found.sort(Comparator.comparingLong((Member m) -> m.lastAccess).reversed()); break;
            case "2": found.sort(Comparator.comparingLong(m -> m.registered)); break;
            default: found.sort(Comparator.comparingLong((Member m) -> m.registered).reversed());
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Member m : found) {
            Map<String, String> row = partnerFields(me, m);
            row.put("api_key", m.apiKey);
            rows.add(row);
        }
        return ok(page(rows, r));
    }

    /** The search_* filters; "0" (or none) means any. */
    private boolean matches(Member m, Request r) {
        return filter(r, "search_sex", m.sex) && filter(r, "search_salary", m.salary)
                && filter(r, "search_job", m.job) && filter(r, "search_type", m.type)
                && filter(r, "search_height", m.height) && filter(r, "search_ken", m.ken)
                && filter(r, "search_city", m.city);
    }

    private boolean filter(Request r, String name, int value) {
        int wanted = number(r.get(name));
        return wanted == 0 || wanted == value;
    }

    private Object profile(Member me, Request r) {
        Member partner = target(r.get("api_key"));
        if (partner == null) return fail("404", "profile-0001", "error_default");
        if (partner != me) {
            partner.footprints.remove(me);
            partner.footprints.put(me, tick());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("partner", partnerFields(me, partner));
        Board board = boards.get(r.get("api_key"));
        if (board == null && r.path.endsWith("api_board_profile.php")) {
            for (Board b : boards.values()) {
                if (b.owner == partner) board = b;
            }
        }
        if (board != null) data.put("board", boardFields(me, board));
        return ok(data);
    }

    private Object profileCheck(Member me) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("partner", partnerFields(me, me));
        return ok(data);
    }

    /** A member as the viewer sees them: the sender_* fields, photo, favourite and unlimit. */
    private Map<String, String> partnerFields(Member viewer, Member m) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("sender_name", m.name);
        row.put("sender_sex", m.sex == 2 ? "F" : "M");
        row.put("sender_avatar_id", String.valueOf(m.avatar));
        row.put("sender_area_name", area(m));
        row.put("sender_age", m == service ? "" : String.valueOf(age(m.birthday)));
        row.put("sender_type", label("type", m.type));
        row.put("sender_height", label("height", m.height));
        row.put("sender_job", label("job", m.job));
        row.put("sender_board_text", m.boardText);
        row.put("sender_last_access", format("MM/dd HH:mm", m.lastAccess));
        row.put("sender_photo_flg", m.photo != null ? "1" : "0");
        row.put("sender_profile_image_url2", m.photo != null ? imageUrl(m.photo) : "");
        row.put("photo_key", m.photo != null ? m.photo.key : "");
        row.put("favorite", viewer.favorites.contains(m) ? "1" : "0");
        row.put("unlimit", viewer.unlimits.contains(m) ? "1" : "0");
        return row;
    }

    private String area(Member m) {
        String prefecture = site.getProperty("pref." + m.ken);
        if (prefecture == null) return site.getProperty("area.none");
        for (String[] city : cities.getOrDefault(m.ken, List.of())) {
            if (Integer.parseInt(city[0]) == m.city) return prefecture + " " + city[1];
        }
        return prefecture;
    }

    private Object profileUpdate(Member me, Request r) {
        Map<String, String> p = r.params;
        if (p.containsKey("profile_name")) me.name = p.get("profile_name");
        if (p.containsKey("profile_board")) me.boardText = p.get("profile_board");
        if (p.containsKey("profile_job")) me.job = number(p.get("profile_job"));
        if (p.containsKey("profile_type")) me.type = number(p.get("profile_type"));
        if (p.containsKey("profile_height")) me.height = number(p.get("profile_height"));
        if (p.containsKey("profile_salary")) me.salary = number(p.get("profile_salary"));
        if (p.containsKey("profile_ken")) me.ken = number(p.get("profile_ken"));
        if (p.containsKey("profile_city")) me.city = number(p.get("profile_city"));
        if (p.containsKey("profile_avatar")) me.avatar = number(p.get("profile_avatar"));
        if (p.containsKey("profile_birthday") && age(p.get("profile_birthday")) >= 0) {
            me.birthday = p.get("profile_birthday");
        }
        if (p.containsKey("setting_random_denial")) me.randomDenial = p.get("setting_random_denial");
        if (p.containsKey("setting_board")) me.settingBoard = p.get("setting_board");
        Media file = uploaded(me, r);
        if (file != null && !file.isMovie()) me.photo = file;
        return ok(memberValues(me));
    }

    // ---------------------------------------------------------------- boards

    private Object boardList(Member me, Request r) {
        List<Board> found = new ArrayList<>();
        for (Board b : boards.values()) {
            if (!me.blocks.contains(b.owner) && matches(b.owner, r)) found.add(0, b);
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Board b : found) {
            Map<String, String> row = partnerFields(me, b.owner);
            row.putAll(boardFields(me, b));
            row.put("api_key", b.key);
            row.put("format_date", format("MM/dd HH:mm", b.time));
            rows.add(row);
        }
        return ok(page(rows, r));
    }

    private Map<String, String> boardFields(Member me, Board b) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("title", b.title);
        row.put("body", b.body);
        row.put("photo_flg", b.photo != null ? "1" : "0");
        row.put("photo_url", b.photo != null ? imageUrl(b.photo) : "");
        row.put("photo_key", b.photo != null ? b.photo.key : "");
        row.put("photo_delete", b.photo != null && b.photo.deleted ? "1" : "0");
        row.put("movie_flg", b.movie != null ? "1" : "0");
        row.put("movie_key", b.movie != null ? b.movie.key : "");
        row.put("movie_delete", b.movie != null && b.movie.deleted ? "1" : "0");
        row.put("reply", String.valueOf(b.replies));
        row.put("reply_limit", String.valueOf(b.replyLimit));
        row.put("my_post_flg", b.owner == me ? "1" : "0");
        return row;
    }

    private Object boardPost(Member me, Request r) {
        if (r.get("board_title").isEmpty() || r.get("board_body").isEmpty()) {
            return fail("400", "board-0001", "error_default");
        }
        if (me.gold < BOARD_COST) return shortOfGold();
        me.gold -= BOARD_COST;
        Board board = postBoard(me, r.get("board_title"), r.get("board_body"), number(r.get("board_limit")), uploaded(me, r));
        Map<String, String> data = boardFields(me, board);
        data.put("api_key", board.key);
        return ok(data);
    }

    private Object boardDelete(Member me, Request r) {
        Board board = boards.get(r.get("api_key"));
        if (board == null || board.owner != me) return fail("403", "board-0002", "error_default");
        boards.remove(board.key);
        return ok(new LinkedHashMap<>());
    }

    // ---------------------------------------------------------------- random messages and history

    private Object randomPost(Member me, Request r) {
        List<Member> found = new ArrayList<>();
        for (Member m : members) {
            if (m != me && "0".equals(m.randomDenial) && !m.blocks.contains(me) && !me.blocks.contains(m)
                    && filter(r, "search_sex", m.sex)
                    && (!"1".equals(r.get("search_terms")) || m.ken == me.ken)) {
                found.add(m);
            }
        }
        if ("3".equals(r.get("search_terms"))) {
            found.sort(Comparator.comparingLong((Member m) -> m.registered).reversed());
        } else {
            found.sort(Comparator.comparingLong((Member m) -> m.lastAccess).reversed());
        }
        if (found.isEmpty()) {
            return refused(new LinkedHashMap<>(), "random.title", "random.none");
        }
        if (me.gold < RANDOM_COST) return shortOfGold();
        me.gold -= RANDOM_COST;
        Media file = uploaded(me, r);
        for (Member m : found.subList(0, Math.min(RANDOM_RECIPIENTS, found.size()))) {
            deliver(me, m, r.get("message"), file, "1", true);
        }
        return ok(new LinkedHashMap<>());
    }

    private Object history(Member me, Request r) {
        boolean favourites = "2".equals(r.get("search_type"));
        List<Member> found = new ArrayList<>(favourites ? me.favorites : me.footprints.keySet());
        java.util.Collections.reverse(found);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Member m : found) {
            if (me.blocks.contains(m)) continue;
            Map<String, String> row = partnerFields(me, m);
            row.put("api_key", m.apiKey);
            row.put("format_date", format("MM/dd HH:mm", favourites ? m.lastAccess : me.footprints.get(m)));
            rows.add(row);
        }
        return ok(page(rows, r));
    }

    // ---------------------------------------------------------------- actions on a member

    private Object action(Member me, Request r) {
        Member other = target(r.get("api_key"));
        if (other == null || other == me) return fail("400", "action-0001", "error_default");
        Map<String, String> data = new LinkedHashMap<>();
        switch (r.get("action")) {
            case "favorite":
                if (!me.favorites.remove(other)) me.favorites.add(other);
                data.put("value", me.favorites.contains(other) ? "1" : "0");
                return ok(data);
            case "report":
                reports.add(me.id + ">" + other.id);
                return ok(data);
            case "unlimit":
                if (!me.unlimits.contains(other)) {
                    if (me.gold < UNLIMIT_COST) return shortOfGold();
                    me.gold -= UNLIMIT_COST;
                    me.unlimits.add(other);
                }
                data.put("value", "1");
                return ok(data);
            case "message_delete": {
                Conversation c = conversation(me, other);
                if (c != null) c.listedFor.remove(me);
                return ok(data);
            }
        }
        return fail("400", "action-0002", "error_default");
    }

    private Object block(Member me, Request r) {
        Member other = target(r.get("api_key"));
        if (other == null || other == me || other == service) return fail("400", "block-0001", "error_default");
        me.blocks.add(other);
        me.favorites.remove(other);
        return ok(new LinkedHashMap<>());
    }

    // ---------------------------------------------------------------- photos and movies

    /** Opens a photo or movie for the viewer, once, for its price in gold. */
    private Object pointCheck(Member me, Request r, boolean movie) {
        Media item = media.get(r.get("api_key"));
        if (item == null || item.isMovie() != movie) return fail("404", "point-0001", "error_default");
        if (!unlock(me, item)) return shortOfGold();
        Map<String, String> data = new LinkedHashMap<>();
        if (movie) data.put("movie_url", "https://service.example/app/api_movie.php?api_key=" + item.key);
        data.put("user_point", String.valueOf(me.gold));
        return ok(data);
    }

    private Object photo(Member me, Request r) {
        Media item = media.get(r.get("api_key"));
        if (item == null || item.isMovie()) return fail("404", "photo-0001", "error_api_404");
        return unlock(me, item) ? item : shortOfGold();
    }

    private boolean unlock(Member me, Media item) {
        if (!locked(me, item)) return true;
        int cost = item.isMovie() ? MOVIE_COST : PHOTO_COST;
        if (me.gold < cost) return false;
        me.gold -= cost;
        item.unlockedBy.add(me);
        return true;
    }

    private String imageUrl(Media item) {
        return "https://service.example/app/image.php?key=" + item.key;
    }

    // ---------------------------------------------------------------- account, invitation, inquiry

    private Object profileTakeover(Member me, Request r) {
        String mail = Encryptor.decrypt(me.key, r.get("account_mailaddress"));
        String password = Encryptor.decrypt(me.key, r.get("account_password"));
        Map<String, String> data = new LinkedHashMap<>();
        for (Member m : members) {
            if (m != me && mail.equals(m.mail)) {
                data.put("takeover_error", "1");
                return withDialog(ok(data), "takeover.title", "takeover.used");
            }
        }
        me.mail = mail;
        me.mailPassword = password;
        data.put("takeover_error", "0");
        return ok(data);
    }

    private Object takeover(Request r) {
        String key = r.get("key");
        String mail = Encryptor.decrypt(key, r.get("account_mailaddress"));
        String password = Encryptor.decrypt(key, r.get("account_password"));
        for (Member m : members) {
            if (mail.equals(m.mail) && password.equals(m.mailPassword)) {
                Map<String, String> data = memberValues(m);
                data.put("takeover_id", String.valueOf(m.id));
                data.put("takeover_error", "0");
                return ok(data);
            }
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("takeover_error", "1");
        return withDialog(ok(data), "takeover.title", "takeover.unknown");
    }

    private Object invitation(Member me, Request r) {
        Member inviter = byInvitation(r.get("invitation"));
        Map<String, String> data = new LinkedHashMap<>();
        if (inviter == null || inviter == me || me.usedInvitation) {
            data.put("invitation_error", "1");
            return withDialog(ok(data), "invitation.title",
                    me.usedInvitation ? "invitation.used" : "invitation.unknown");
        }
        me.usedInvitation = true;
        me.gold += INVITATION_BONUS;
        inviter.gold += INVITATION_BONUS;
        data.put("invitation_error", "0");
        return ok(data);
    }

    private Object inquiry(Member me, Request r) {
        if (r.get("message").isEmpty()) return fail("400", "inquiry-0001", "error_default");
        inquiries.add(me.id + ":" + r.get("message"));
        return ok(new LinkedHashMap<>());
    }

    // ---------------------------------------------------------------- gold

    private Object salesItems(Member me) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String item : site.getProperty("products").split(",")) {
            String[] pointAndPrice = item.split(":");
            Map<String, String> row = new LinkedHashMap<>();
            row.put("product_id", productId(pointAndPrice[0]));
            row.put("point", pointAndPrice[0]);
            row.put("price", pointAndPrice[1]);
            rows.add(row);
        }
        Map<String, Object> reply = ok(rows);
        reply.put("user_point", String.valueOf(me.gold));
        return reply;
    }

    private String productId(String point) {
        return "club.seltavik.app.gold" + point;
    }

    private Object settlement(Member me, Request r) {
        String product = Encryptor.decrypt(me.key, r.get("product_id"));
        String order = Encryptor.decrypt(me.key, r.get("order_id"));
        for (String item : site.getProperty("products").split(",")) {
            String[] pointAndPrice = item.split(":");
            if (productId(pointAndPrice[0]).equals(product) && !order.isEmpty()) {
                // An order is credited once; settling it again only answers with what it bought.
                if (!settledOrders.containsKey(order)) {
                    settledOrders.put(order, me.id);
                    me.gold += Integer.parseInt(pointAndPrice[0]);
                }
                Map<String, String> data = new LinkedHashMap<>();
                data.put("point", pointAndPrice[0]);
                data.put("price", pointAndPrice[1]);
                Map<String, Object> reply = ok(data);
                reply.put("user_point", String.valueOf(me.gold));
                return reply;
            }
        }
        return fail("400", "settlement-0001", "error_default");
    }

    // ---------------------------------------------------------------- replies and helpers

    private Map<String, Object> ok(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("responce", "200");
        reply.put("message", "success");
        reply.put("data", data);
        return reply;
    }

    private Map<String, Object> fail(String code, String errorCode, String rString) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("responce", code);
        reply.put("message", "error");
        reply.put("data", new LinkedHashMap<>());
        reply.put("error_code", errorCode);
        reply.put("R_string", rString);
        return reply;
    }

    private Map<String, Object> shortOfGold() {
        Map<String, Object> reply = fail("700", "point-0700", "error_default");
        reply.put("message", "success");
        return reply;
    }

    /** "710": the request was taken but refused, with the dialog that says why. */
    private Map<String, Object> refused(Object data, String title, String message) {
        Map<String, Object> reply = withDialog(ok(data), title, message);
        reply.put("responce", "710");
        return reply;
    }

    private Map<String, Object> withDialog(Map<String, Object> reply, String title, String message) {
        Map<String, String> dialog = new LinkedHashMap<>();
        dialog.put("title", site.getProperty(title));
        dialog.put("message", site.getProperty(message));
        reply.put("dialog", dialog);
        return reply;
    }

    /** Rows search_start to search_end, both included. */
    private <T> List<T> page(List<T> rows, Request r) {
        int start = Math.min(number(r.get("search_start")), rows.size());
        int end = r.params.containsKey("search_end") ? number(r.get("search_end")) + 1 : rows.size();
        return new ArrayList<>(rows.subList(start, Math.max(start, Math.min(end, rows.size()))));
    }

    private String label(String list, int code) {
        String label = site.getProperty(list + "." + code);
        return label == null ? site.getProperty(list + ".0") : label;
    }

    /** Years since a yyyy-MM-dd birthday, or -1 when it is not a date. */
    private static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now(TOKYO)).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Strictly increasing times, so the order of events is always clear. */
    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(TOKYO));
        return format.format(new Date(time));
    }

    private String newKey(String prefix) {
        return prefix + token(24).toLowerCase();
    }

    private String token(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(chars.charAt(random.nextInt(chars.length())));
        return out.toString();
    }
}
