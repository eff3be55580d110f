// Stand-in for the game's backend server (used by tests and the start command): the in-memory state
// and the answer of every endpoint the app calls, computed from what the app has posted.
// Callers hold the lock (synchronized on this object); field names follow what the app's code reads.
package standin;

import static standin.Json.obj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import javax.imageio.ImageIO;
import standin.GameServer.Completion;
import standin.GameServer.Installation;
import standin.GameServer.Level;
import standin.GameServer.Purchase;
import standin.GameServer.Report;
import standin.GameServer.User;

final class Backend {
    /** Completions per user level: user_level = 1 + completions / STEP. */
    static final int STEP = 5;
    private static final String[] SPONSOR_FIELDS = {"sponsor_id", "sponsor_title", "sponsor_message", "sponsor_yes", "sponsor_no", "sponsor_url"};

    final Map<String, Installation> installs = new LinkedHashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Level> levels = new LinkedHashMap<>();
    final List<Completion> completions = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final List<Purchase> purchases = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private final Set<List<Long>> follows = new HashSet<>(); // [follower, followed]
    private final List<Chat> chats = new ArrayList<>();
    private final List<Puff> puffs = new ArrayList<>();
    private final Map<Integer, String[]> official = new TreeMap<>(); // level -> word1, word2, word3
    private final Map<String, Function<P, Object>> endpoints = new HashMap<>();
    private final String backendBase, levelsBase;
    private final long sponsorId;
    private long userSeq, levelSeq, chatSeq, puffSeq, imageSeq;

    private static final class Friendship {
        final long from, to, created = now();
        boolean accepted;

        Friendship(long from, long to) {
            this.from = from;
            this.to = to;
        }
    }

    private record Chat(long id, long from, long to, String text, long created, boolean[] read) {
    }

    private static final class Puff {
        final long id, levelId, from, to, created = now();
        boolean handled, accepted;

        Puff(long id, long levelId, long from, long to) {
            this.id = id;
            this.levelId = levelId;
            this.from = from;
            this.to = to;
        }
    }

    /** A failed request: answered as {"error": message, "success": false}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message, null, false, false);
        }
    }

    /** The request's form fields (and uploaded file). */
    private record P(Map<String, String> m, byte[] file) {
        String s(String key) {
            return m.getOrDefault(key, "");
        }

        long l(String key) {
            try {
                return Long.parseLong(s(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int i(String key, int otherwise) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /**
     * Settings seed the data. Each of official.1 to official.max_level gives three words and a
     * colour, or three question marks and grey when absent. The seed.N levels are read from 1 up
     * to the first missing N and belong to the sponsor, who is user 1.
     */
    Backend(String backendBase, String levelsBase, Properties settings) {
        this.backendBase = backendBase;
        this.levelsBase = levelsBase;
        routes();
        int max = Integer.parseInt(settings.getProperty("official.max_level", "0").trim());
        for (int n = 1; n <= max; n++) {
            String[] v = settings.getProperty("official." + n, "? ? ? #808080").trim().split("\\s+");
            official.put(n, Arrays.copyOf(v, 3));
            images.put("/official/" + n + ".png", picture(v[v.length - 1]));
        }
        sponsorId = newUser(settings.getProperty("sponsor.username", "sponsor")).id;
        for (int n = 1; settings.getProperty("seed." + n + ".words") != null; n++) {
            String key = "seed." + n + ".";
            String[] words = settings.getProperty(key + "words").trim().split("\\s+");
            Level l = new Level(++levelSeq, sponsorId, now());
            l.language = settings.getProperty(key + "language", "*").trim();
            l.word1 = words[0];
            l.word2 = words.length > 1 ? words[1] : "";
            l.word3 = words.length > 2 ? words[2] : "";
            l.imageUrl = store(picture(settings.getProperty(key + "color", "#808080")), "png");
            l.active = true;
            if (settings.getProperty(key + "sponsor_id") != null) {
                l.sponsor = new LinkedHashMap<>();
                for (String f : SPONSOR_FIELDS) l.sponsor.put(f, settings.getProperty(key + f, "").trim());
                l.sponsor.put("sponsor_id", Long.parseLong((String) l.sponsor.get("sponsor_id")));
            }
            levels.put(l.id, l);
        }
    }

    /** The answer of endpoint {@code name} ("user-login" for /user-login.php). */
    Object call(String name, Map<String, String> params, byte[] file) {
        Function<P, Object> endpoint = endpoints.get(name);
        try {
            if (endpoint == null) throw new Fail("unknown endpoint " + name);
            return endpoint.apply(new P(params, file));
        } catch (Fail e) {
            return obj("error", e.getMessage(), "success", false);
        }
    }

    private void routes() {
        // installation and account
        endpoints.put("save-install", p -> {
            userOf(p.s("device_id")); // a new installation gets its user here already
            Installation in = installation(p.s("device_id"));
            in.deviceLocale = p.s("device_locale");
            in.appVersion = p.s("app_version");
            in.appLocale = p.s("app_locale");
            in.deviceType = p.s("device_type");
            return ok();
        });
        // No password or token is checked: the caller is whoever the installation id in i names,
        // and an unknown id gets a fresh user.
        endpoints.put("user-login", p -> login(me(p)));
        endpoints.put("fb-login", this::fbLogin);
        endpoints.put("sign-up", this::signUp);
        endpoints.put("set-installation-user", p -> {
            installation(p.s("device_id")).userId = user(p.l("user_id")).id;
            return ok();
        });
        endpoints.put("register-gcm-token", p -> ok("added", installation(p.s("device_id")).tokens.add(p.s("gcm_token"))));
        endpoints.put("unregister-gcm-token", p -> ok("removed", installation(p.s("device_id")).tokens.remove(p.s("gcm_token"))));
        endpoints.put("increase-coins", p -> {
            User u = userOf(p.s("device_id"));
            u.coins += p.i("amount", 0);
            return ok("coins", u.coins);
        });
        endpoints.put("set-level", p -> {
            userOf(p.s("device_id")).levels.put(p.s("language_code"), p.i("level", 0));
            return ok();
        });
        // The purchase is recorded as sent, with no check against the store.
        endpoints.put("log-purchase", p -> {
            purchases.add(new Purchase(p.s("i"), me(p).id, p.s("p")));
            return ok();
        });
        // own levels
        endpoints.put("add-level", this::addLevel);
        endpoints.put("get-edit-level", p -> {
            Level l = own(p);
            return obj("level_id", l.id, "word1", l.word1, "word2", l.word2, "word3", l.word3, "image_url", l.imageUrl, "tags", l.tags);
        });
        endpoints.put("edit-level", this::editLevel);
        endpoints.put("get-created-level-info", p -> levelRow(level(p.l("l"))));
        endpoints.put("get-accepted-friends", p -> friendRows(me(p), true));
        endpoints.put("activate-level", this::activateLevel);
        endpoints.put("delete-level", p -> {
            own(p).deleted = true;
            return ok();
        });
        endpoints.put("report-level", p -> {
            reports.add(new Report(me(p).id, level(p.l("l")).id, p.s("m")));
            return ok();
        });
        // Boosting costs nothing here and checks neither coins nor ownership, so any caller can
        // boost any live level.
        endpoints.put("save-level-boost-android", p -> {
            me(p);
            level(p.l("l")).boosted = true;
            return ok();
        });
        endpoints.put("save-level-puff-android", this::puff);
        // level lists
        endpoints.put("get-active-levels-info", this::activeLevels);
        // Boosted levels come first, then those with most completions, then the newest. For
        // example, an unboosted level with 9 completions follows a boosted one with 0.
        endpoints.put("get-popular-levels", p -> page(levelRows(l -> l.active && !l.onlyFriends && language(l, p.s("l")),
                Comparator.comparing((Level l) -> !l.boosted).thenComparing(l -> -done(l).size()).thenComparing(l -> -l.id)), p, false));
        endpoints.put("get-friend-levels", this::friendLevels);
        endpoints.put("find-levels", this::findLevels);
        endpoints.put("get-my-levels", this::myLevels);
        endpoints.put("get-completed-levels", this::completedLevels);
        // profile, friends, messages
        endpoints.put("get-user-profile", this::profile);
        endpoints.put("follow", p -> ok("following", follows.add(List.of(me(p).id, other(p).id))));
        endpoints.put("unfollow", p -> ok("following", !follows.remove(List.of(me(p).id, other(p).id))));
        endpoints.put("add-friend", this::addFriend);
        endpoints.put("get-friends", p -> friendRows(me(p), false));
        endpoints.put("delete-friend", p -> {
            Friendship f = friendship(me(p).id, p.l("u"));
            return ok("deleted", f != null && friendships.remove(f));
        });
        endpoints.put("find-users", p -> userSearch(me(p), u -> contains(u.username, p.s("q")) || contains(u.location, p.s("q"))));
        endpoints.put("get-facebook-friends", p -> {
            List<String> ids = Json.strings(p.s("friends"));
            return userSearch(me(p), u -> !u.facebookId.isEmpty() && ids.contains(u.facebookId));
        });
        endpoints.put("get-fb-friend-level", p -> {
            User u = users.values().stream().filter(x -> !x.facebookId.isEmpty() && x.facebookId.equals(p.s("uid")))
                    .findFirst().orElseThrow(() -> new Fail("unknown facebook user"));
            return obj("l", userLevel(u.id), "user_id", u.id);
        });
        endpoints.put("get-messages", p -> messages(me(p)));
        endpoints.put("accept-friend", p -> {
            Friendship f = friendship(p.l("u"), me(p).id);
            // Only the user who was asked can accept. When the sender calls, f.from is the caller
            // rather than u, so nothing changes.
            if (f != null && f.from == p.l("u")) f.accepted = true;
            return ok();
        });
        endpoints.put("decline-friend", p -> {
            Friendship f = friendship(p.l("u"), me(p).id);
            return ok("declined", f != null && !f.accepted && f.from == p.l("u") && friendships.remove(f));
        });
        endpoints.put("accept-level-puff", p -> {
            long me = me(p).id;
            // Here l holds the puff id, as listed in get-messages under level_puff_id, not the
            // level id.
            puffs.stream().filter(x -> x.id == p.l("l") && x.to == me).forEach(x -> x.handled = x.accepted = true);
            return ok();
        });
        endpoints.put("decline-level-puff", p -> {
            long me = me(p).id;
            puffs.stream().filter(x -> x.id == p.l("l") && x.to == me).forEach(x -> x.handled = true);
            return ok();
        });
        endpoints.put("get-conversation", this::conversation);
        endpoints.put("send-chat-message", p -> {
            User me = me(p), to = other(p);
            if (p.s("m").isBlank()) throw new Fail("empty message");
            chats.add(new Chat(++chatSeq, me.id, to.id, p.s("m"), now(), new boolean[1]));
            return ok();
        });
        endpoints.put("get-toplist", p -> toplist(p, false));
        endpoints.put("get-friend-toplist", p -> toplist(p, true));
        // the play screen
        endpoints.put("get-play-level", p -> {
            Level l = level(p.l("l"));
            Map<String, Object> r = obj("level_id", l.id, "image_url", l.imageUrl, "word1", l.word1, "word2", l.word2, "word3", l.word3);
            // Sponsor fields, when the seed has them, go straight into the play answer, with
            // sponsor_id as a number.
            if (l.sponsor != null) r.putAll(l.sponsor);
            return r;
        });
        endpoints.put("complete-level", this::completeLevel);
        // the official levels host
        endpoints.put("get-android-max-level", p -> obj("max_level", official.size()));
        endpoints.put("get-level", p -> {
            String[] words = official.get(p.i("level", 0));
            if (words == null) throw new Fail("no such level");
            int n = p.i("level", 0);
            return obj("level", n, "image_url", levelsBase + "/official/" + n + ".png", "word1", words[0], "word2", words[1], "word3", words[2]);
        });
    }

    // ---- users and installations ---------------------------------------------------------

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, Object> ok(Object... more) {
        Map<String, Object> r = obj("success", true);
        r.putAll(obj(more));
        return r;
    }

    /** A new user; without a name it is called "Player <id>" (the app never sends a name). */
    private User newUser(String username) {
        long id = ++userSeq;
        User u = new User(id, username == null ? "Player " + id : username);
        users.put(u.id, u);
        return u;
    }

    private Installation installation(String id) {
        if (id.isBlank()) throw new Fail("missing installation id");
        return installs.computeIfAbsent(id, Installation::new);
    }

    /** The installation's user; a new installation gets a new user. */
    private User userOf(String installationId) {
        Installation in = installation(installationId);
        User u = users.get(in.userId);
        if (u == null) {
            u = newUser(null);
            in.userId = u.id;
        }
        return u;
    }

    private User me(P p) {
        return userOf(p.s("i"));
    }

    private User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail("unknown user " + id);
        return u;
    }

    /** The user named by u, who must not be the caller. */
    private User other(P p) {
        User u = user(p.l("u"));
        if (u.id == me(p).id) throw new Fail("that is you");
        return u;
    }

    private Map<String, Object> login(User u) {
        return ok("user", obj("id", u.id, "facebook_id", u.facebookId, "third_party_id", u.thirdPartyId,
                "coins", u.coins, "username", u.username, "levels", u.levels));
    }

    /**
     * The Facebook id is taken as given, not verified. A caller whose user already has another
     * Facebook id gets a new user, and the installation moves to the user found or made.
     */
    private Object fbLogin(P p) {
        String fb = p.s("f").trim();
        if (fb.isEmpty()) throw new Fail("missing facebook id");
        User current = me(p);
        User u = users.values().stream().filter(x -> x.facebookId.equals(fb)).findFirst()
                .orElseGet(() -> current.facebookId.isEmpty() ? current : newUser(null));
        u.facebookId = fb;
        u.thirdPartyId = p.s("t");
        u.email = p.s("e");
        u.gender = p.s("g");
        u.location = p.s("l");
        u.appLocale = p.s("al");
        installation(p.s("i")).userId = u.id;
        return login(u);
    }

    private Object signUp(P p) {
        String fb = p.s("facebook_id").trim();
        User u = fb.isEmpty() ? null : users.values().stream().filter(x -> x.facebookId.equals(fb)).findFirst().orElse(null);
        if (u == null) {
            u = newUser(null);
            // Starting coins come from the request, or 200 when coins is absent or not a number.
            // An existing Facebook user keeps its coins.
            u.coins = p.i("coins", 200);
        }
        u.facebookId = fb;
        u.thirdPartyId = p.s("third_party_id");
        u.email = p.s("email");
        u.levels.putAll(Json.ints(p.s("levels")));
        return login(u);
    }

    // ---- derived numbers -------------------------------------------------------------------

    private List<Completion> done(Level l) {
        return completions.stream().filter(c -> c.levelId == l.id).toList();
    }

    private List<Completion> doneBy(long userId) {
        return completions.stream().filter(c -> c.userId == userId).toList();
    }

    private int userLevel(long userId) {
        return 1 + doneBy(userId).size() / STEP;
    }

    private static int average(List<Completion> list, ToIntFunction<Completion> f) {
        // Averages round half up. An empty list gives 0, so a level nobody finished shows 0 moves
        // and 0 coins.
        return (int) Math.round(list.stream().mapToInt(f).average().orElse(0));
    }

    private Friendship friendship(long a, long b) {
        return friendships.stream().filter(f -> f.from == a && f.to == b || f.from == b && f.to == a).findFirst().orElse(null);
    }

    private boolean friends(long a, long b) {
        Friendship f = friendship(a, b);
        return f != null && f.accepted;
    }

    private Set<Long> friendIds(long userId) {
        Set<Long> ids = new HashSet<>();
        for (Friendship f : friendships) if (f.accepted && (f.from == userId || f.to == userId)) ids.add(f.from == userId ? f.to : f.from);
        return ids;
    }

    /** Unread chat messages, open friend requests and open puffs addressed to the user. */
    private int unread(long userId) {
        return (int) (chats.stream().filter(c -> c.to() == userId && !c.read()[0]).count()
                + friendships.stream().filter(f -> f.to == userId && !f.accepted).count()
                + openPuffs(userId).size());
    }

    /** The ids of the level puffs the user accepted. */
    List<Long> acceptedPuffs(long userId) {
        return puffs.stream().filter(x -> x.to == userId && x.accepted).map(x -> x.id).toList();
    }

    private List<Puff> openPuffs(long userId) {
        return puffs.stream().filter(x -> x.to == userId && !x.handled && levels.containsKey(x.levelId) && !levels.get(x.levelId).deleted).toList();
    }

    private static boolean contains(String text, String query) {
        return !query.isBlank() && text != null && text.toLowerCase().contains(query.trim().toLowerCase());
    }

    private static boolean language(Level l, String code) {
        return l.language.equals("*") || code.isBlank() || l.language.equalsIgnoreCase(code);
    }

    /**
     * Rows from offset o, c of them (10 unless given), with a banner row as the real server mixes in.
     * With bannersCounted, o counts this list's banner rows too (the profile's lists send the size of
     * their list): each full page sent before was c rows and one banner.
     */
    private static List<Object> page(List<?> all, P p, boolean bannersCounted) {
        int count = p.i("c", 10) > 0 ? p.i("c", 10) : 10;
        int offset = Math.max(p.i("o", 0), 0);
        // Example with c = 10: after two full pages the app sends o = 22 (20 rows and 2 banners),
        // so from = 22 - 22 / 11 = 20.
        int from = Math.min(bannersCounted ? offset - offset / (count + 1) : offset, all.size());
        return withBanner(all.subList(from, Math.min(from + count, all.size())));
    }

    /** The rows with one {"banner": true} row after the fifth, or at the end of a shorter page; none in an empty page. */
    private static List<Object> withBanner(List<?> rows) {
        List<Object> page = new ArrayList<>(rows);
        if (!page.isEmpty()) page.add(Math.min(5, page.size()), obj("banner", true));
        return page;
    }

    // ---- rows ----------------------------------------------------------------------------

    /** A user as list rows show one; no Facebook id or picture, so nothing is fetched from Facebook. */
    private Map<String, Object> userRow(User u) {
        return obj("user_id", u.id, "username", u.username, "facebook_id", "", "profile_image_url", "",
                "user_level", userLevel(u.id), "user_location", u.location.isBlank() ? null : u.location);
    }

    private Map<String, Object> levelRow(Level l) {
        User owner = users.get(l.ownerId);
        List<Completion> done = done(l);
        return obj("level_id", l.id, "user_id", owner.id, "username", owner.username, "user_facebook_id", "",
                "profile_image_url", "", "user_level", userLevel(owner.id), "image_url", l.imageUrl,
                "level_created", l.created, "level_completes", done.size(), "avg_moves", average(done, c -> c.moves),
                "avg_coins", average(done, c -> c.coins), "avg_rate", 0.0, "tags", l.tags, "is_boosted", l.boosted,
                "language_code", l.language);
    }

    private List<Map<String, Object>> levelRows(Predicate<Level> filter, Comparator<Level> order) {
        return levels.values().stream().filter(l -> !l.deleted).filter(filter).sorted(order).map(this::levelRow).toList();
    }

    /** Others can see a level once it is activated: everybody, or only the friends chosen for it. */
    private static boolean visible(Level l, long viewer) {
        return !l.deleted && (l.ownerId == viewer || l.active && (!l.onlyFriends || l.friends.contains(viewer)));
    }

    private static Comparator<Level> newest() {
        return Comparator.comparing((Level l) -> -l.id);
    }

    // ---- own levels ------------------------------------------------------------------------

    private Level level(long id) {
        Level l = levels.get(id);
        if (l == null || l.deleted) throw new Fail("unknown level " + id);
        return l;
    }

    /** The level named by l, which the caller must own. */
    private Level own(P p) {
        Level l = level(p.l("l"));
        if (l.ownerId != me(p).id) throw new Fail("not your level");
        return l;
    }

    private Object addLevel(P p) {
        User me = me(p);
        String w1 = p.s("word1").trim(), w2 = p.s("word2").trim(), w3 = p.s("word3").trim();
        if (w1.isEmpty() || w2.isEmpty() || w3.isEmpty()) throw new Fail("three words are needed");
        if (p.file() == null || p.file().length == 0) throw new Fail("no picture");
        Level l = new Level(++levelSeq, me.id, now());
        l.language = p.s("language_code");
        l.word1 = w1;
        l.word2 = w2;
        l.word3 = w3;
        l.tags = Json.strings(p.s("tags"));
        l.imageUrl = store(p.file(), "jpg");
        levels.put(l.id, l);
        return ok("level_id", l.id);
    }

    private Object editLevel(P p) {
        Level l = own(p);
        if (!p.s("word1").isBlank()) l.word1 = p.s("word1").trim();
        if (!p.s("word2").isBlank()) l.word2 = p.s("word2").trim();
        if (!p.s("word3").isBlank()) l.word3 = p.s("word3").trim();
        if (p.m().containsKey("tags")) l.tags = Json.strings(p.s("tags"));
        return ok("level", obj("id", l.id, "only_friends", l.onlyFriends ? 1 : 0,
                "friends", l.friends.stream().map(String::valueOf).toList()));
    }

    private Object activateLevel(P p) {
        Level l = own(p);
        l.onlyFriends = "1".equals(p.s("f").trim());
        // u is a comma list of user ids. Entries that are not plain digits are dropped, and the
        // previous friend list is replaced, not merged.
        l.friends = Arrays.stream(p.s("u").split(",")).map(String::trim).filter(s -> s.matches("\\d+")).map(Long::valueOf).toList();
        l.active = true;
        return ok("level_id", l.id);
    }

    /** Sends the level to up to c other users (g: 0 female, 1 everybody, 2 male); they see it in get-messages. */
    private Object puff(P p) {
        User me = me(p);
        Level l = level(p.l("l"));
        String gender = switch (p.s("g").trim()) {
            case "0" -> "female";
            case "2" -> "male";
            default -> null;
        };
        // Puffs cost nothing here, and c defaults to 100. Users are tried in creation order, so
        // with few users fewer than c are sent.
        int count = p.i("c", 100), sent = 0;
        for (User u : users.values()) {
            if (sent >= count) break;
            if (u.id == me.id || u.id == l.ownerId || u.id == sponsorId || gender != null && !gender.equalsIgnoreCase(u.gender)) continue;
            if (openPuffs(u.id).stream().anyMatch(x -> x.levelId == l.id)) continue;
            puffs.add(new Puff(++puffSeq, l.id, me.id, u.id));
            sent++;
        }
        return ok("recipients", sent);
    }

    private Object completeLevel(P p) {
        User me = me(p);
        Level l = level(p.l("l"));
        Completion c = completions.stream().filter(x -> x.userId == me.id && x.levelId == l.id).findFirst().orElse(null);
        if (c == null) completions.add(c = new Completion(me.id, l.id));
        // A replay overwrites the user's earlier result for the level, so each user counts once
        // per level in done, userLevel and the toplists.
        c.moves = p.i("moves", 0);
        c.coins = p.i("coins", 0);
        c.time = p.l("time");
        c.at = now();
        return ok();
    }

    // ---- level lists -----------------------------------------------------------------------

    /** Rows for the ids the app holds as active; an id it may no longer play gets an error row. */
    private Object activeLevels(P p) {
        me(p);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : p.s("l").split(",")) {
            if (id.isBlank()) continue;
            Level l = levels.get(Long.parseLong(id.trim()));
            if (l == null || l.deleted) {
                rows.add(obj("error", "unknown level", "level_id", id.trim()));
                continue;
            }
            Map<String, Object> r = levelRow(l);
            r.put("user_friends", friendIds(l.ownerId).size());
            r.put("user_levels", levels.values().stream().filter(x -> x.ownerId == l.ownerId && !x.deleted).count());
            rows.add(r);
        }
        return rows;
    }

    /** Levels of friends and followed users, and friends-only levels chosen for the caller. */
    private Object friendLevels(P p) {
        long me = me(p).id;
        Set<Long> friends = friendIds(me);
        return page(levelRows(l -> l.ownerId != me && visible(l, me) && language(l, p.s("l"))
                && (friends.contains(l.ownerId) || follows.contains(List.of(me, l.ownerId)) || l.onlyFriends), newest()), p, false);
    }

    /** Public levels whose words, tags or maker's name contain q (not paged). */
    private Object findLevels(P p) {
        me(p);
        String q = p.s("q");
        return withBanner(levelRows(l -> l.active && !l.onlyFriends && language(l, p.s("l"))
                && (contains(l.word1 + " " + l.word2 + " " + l.word3 + " " + String.join(" ", l.tags), q)
                || contains(users.get(l.ownerId).username, q)), newest()).stream().limit(50).toList());
    }

    private Object myLevels(P p) {
        long me = me(p).id;
        // A u of 0, or none given, means the caller. Anyone else sees only the target's levels
        // that are visible to them.
        long target = p.l("u") == 0 ? me : user(p.l("u")).id;
        return page(levelRows(l -> l.ownerId == target && visible(l, me), newest()), p, true);
    }

    private Object completedLevels(P p) {
        long me = me(p).id;
        long target = p.l("u") == 0 ? me : user(p.l("u")).id;
        List<Map<String, Object>> rows = new ArrayList<>();
        doneBy(target).stream().sorted(Comparator.comparing((Completion c) -> -c.at)).forEach(c -> {
            Level l = levels.get(c.levelId);
            if (l == null || l.deleted || target != me && !visible(l, me)) return;
            Map<String, Object> r = levelRow(l);
            r.put("completed_level_moves", c.moves);
            r.put("completed_level_coins", c.coins);
            r.put("completed_level_time", c.time);
            rows.add(r);
        });
        return page(rows, p, true);
    }

    // ---- profile, friends, messages ------------------------------------------------------------

    private Object profile(P p) {
        User me = me(p);
        User u = p.l("u") == 0 ? me : user(p.l("u"));
        List<Completion> done = doneBy(u.id);
        // Example: 7 completions give level 2, my_level_end 10 and my_level_percent 0.4.
        int n = done.size(), level = 1 + n / STEP;
        return obj("user_id", u.id, "username", u.username, "user_facebook_id", "", "profile_image_url", null,
                "user_location", u.location.isBlank() ? null : u.location,
                "is_friend", friends(me.id, u.id) ? 1 : 0, "is_following", follows.contains(List.of(me.id, u.id)) ? 1 : 0,
                "messages_count", u == me ? unread(me.id) : 0,
                "user_level", level, "my_level_end", level * STEP, "my_level_percent", (n % STEP) / (double) STEP,
                "level_completes", n, "total_moves", done.stream().mapToInt(c -> c.moves).sum(),
                "total_coins", done.stream().mapToInt(c -> c.coins).sum(),
                "created_levels", levels.values().stream().filter(l -> l.ownerId == u.id && !l.deleted).count(),
                "user_friends", friendIds(u.id).size(), "coins", u == me ? u.coins : 0);
    }

    private Object addFriend(P p) {
        User me = me(p), other = other(p);
        Friendship f = friendship(me.id, other.id);
        if (f == null) friendships.add(new Friendship(me.id, other.id));
        else if (!f.accepted && f.from == other.id) f.accepted = true; // both asked: now friends
        return ok();
    }

    /** Accepted friends, and (unless acceptedOnly) requests the user sent that are still open. */
    private List<Map<String, Object>> friendRows(User me, boolean acceptedOnly) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Friendship f : friendships) {
            if (f.from != me.id && f.to != me.id || !f.accepted && (acceptedOnly || f.from != me.id)) continue;
            Map<String, Object> r = userRow(users.get(f.from == me.id ? f.to : f.from));
            r.put("accepted", f.accepted ? 1 : 0);
            rows.add(r);
        }
        return rows;
    }

    private List<Map<String, Object>> userSearch(User me, Predicate<User> match) {
        return users.values().stream().filter(u -> u.id != me.id && u.id != sponsorId).filter(match).limit(50).map(u -> {
            Map<String, Object> r = userRow(u);
            r.put("is_friend", friends(me.id, u.id) ? 1 : 0);
            return r;
        }).toList();
    }

    /** Conversations, open friend requests and open level puffs of the user, newest first. */
    List<Map<String, Object>> messages(User me) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<Long, List<Chat>> byPartner = new LinkedHashMap<>();
        for (Chat c : chats) {
            if (c.from() == me.id || c.to() == me.id) byPartner.computeIfAbsent(c.from() == me.id ? c.to() : c.from(), k -> new ArrayList<>()).add(c);
        }
        byPartner.forEach((partner, list) -> {
            Chat last = list.get(list.size() - 1);
            rows.add(message("CONVERSATION", partner, last.created(), "message", last.text(),
                    "unread_count", list.stream().filter(c -> c.to() == me.id && !c.read()[0]).count()));
        });
        for (Friendship f : friendships) if (f.to == me.id && !f.accepted) rows.add(message("FRIEND_REQUEST", f.from, f.created));
        for (Puff x : openPuffs(me.id)) {
            rows.add(message("LEVEL_PUFF", x.from, x.created, "level_puff_id", x.id, "level_id", x.levelId,
                    "image_url", levels.get(x.levelId).imageUrl));
        }
        // created is in seconds, so rows from the same second keep their order: conversations,
        // then friend requests, then puffs, because List.sort is stable.
        rows.sort(Comparator.comparing(r -> -(Long) r.get("created")));
        return rows;
    }

    private Map<String, Object> message(String type, long userId, long created, Object... more) {
        Map<String, Object> r = obj("type", type);
        r.putAll(userRow(users.get(userId)));
        r.put("created", created);
        r.putAll(obj(more));
        return r;
    }

    /** The messages between the caller and u, oldest first; those to the caller become read. */
    private Object conversation(P p) {
        User me = me(p), partner = other(p);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Chat c : chats) {
            if (!(c.from() == me.id && c.to() == partner.id || c.from() == partner.id && c.to() == me.id)) continue;
            if (c.to() == me.id) c.read()[0] = true;
            User sender = users.get(c.from());
            rows.add(obj("id", c.id(), "user_id", sender.id, "username", sender.username, "facebook_id", "",
                    "profile_image_url", "", "message", c.text(), "created", c.created()));
        }
        return rows;
    }

    /**
     * Players ranked by levels completed (position 1 = most); "level" is the user level. The full list
     * holds players with a completion of a level in language l, the friends list the caller and friends.
     */
    private Object toplist(P p, boolean friendsOnly) {
        User me = me(p);
        Set<Long> circle = friendIds(me.id);
        circle.add(me.id);
        List<User> ranked = users.values().stream()
                .filter(u -> friendsOnly ? circle.contains(u.id)
                        : doneBy(u.id).stream().anyMatch(c -> levels.containsKey(c.levelId) && language(levels.get(c.levelId), p.s("l"))))
                .sorted(Comparator.comparing((User u) -> -doneBy(u.id).size()).thenComparing(u -> u.id)).toList();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (User u : ranked) {
            rows.add(obj("id", u.id, "position", rows.size() + 1, "level", userLevel(u.id), "username", u.username,
                    "location", u.location.isBlank() ? null : u.location, "facebook_id", "", "profile_image_url", "",
                    "level_completes", doneBy(u.id).size()));
        }
        return page(rows, p, false);
    }

    // ---- pictures ------------------------------------------------------------------------

    /** Keeps a picture and returns the URL it is served at. */
    private String store(byte[] data, String extension) {
        String path = "/images/" + (++imageSeq) + "." + extension;
        images.put(path, data);
        return backendBase + path;
    }

    /** A solid-colour PNG (colour as #RRGGBB). */
    private static byte[] picture(String colour) {
        BufferedImage image = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
        // Integer.decode reads #RRGGBB as hex, and the mask drops any higher bits. Every picture
        // is 480 by 480.
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), Integer.decode(colour.trim()) & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
