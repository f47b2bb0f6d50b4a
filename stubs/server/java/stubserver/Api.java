/*
 * The scripts of the app's gone backend, answered by the server stand-in (StubServer) from its
 * state (Store), in the formats the app's parsers read. Routed by script name, whatever the host.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static stubserver.Http.json;
import static stubserver.Http.obj;

class Api implements HttpHandler {
    static final int PAGE = 20;
    /** The image tag group whose tags are the languages (ids as in the "lang" table). */
    static final String LANGUAGE_GROUP = "8";
    final Store s;

    Api(Store s) {
        this.s = s;
    }

    @Override
    public void handle(HttpExchange ex) {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Http r = new Http(ex);
            Object body;
            synchronized (s) {
                body = route(r);
            }
            if (body instanceof byte[]) {
                out = (byte[]) body;
                type = r.script.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                String text = String.valueOf(body);
                if (body == null) {
                    status = 404;
                    text = "no such script: " + r.path;
                    type = "text/plain";
                } else if (!(body instanceof Map || body instanceof List)) {
                    type = text.startsWith("<?xml") ? "text/xml; charset=utf-8"
                            : text.startsWith("<html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
                } else {
                    text = json(body);
                }
                out = text.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain";
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    Object route(Http r) throws Exception {
        String n = r.script.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) return picture(r);
        switch (r.script) {
            case "imagesListV2.php": return imagesList(r);
            case "imagesTags.php": return imageTags();
            case "userlogin.php": return oldLogin(r, false);
            case "createUserAnd.php": return oldLogin(r, true);
            case "anscheckAnd.php": return forgot(r);
            case "userupdate.php": return userUpdate(r);
            case "chgpass.php": return changePassword(r);
            case "smsfeedback.php": return textFeedback(r);
            case "imgfeedback.php": return imageFeedback(r);
            case "imgComFeedback.php": return likeComment(r, "icomment", r.get("comID"));
            case "uploadsms.php": return uploadText(r);
            case "uploadImageSimple.php": return uploadImage(r);
            case "PNSettsAnd.php": return pushSettings(r);
            case "regPush.php": return registerPush(r);
            default:
                if (n.endsWith(".php")) return null;
                return "<html><body><h1>" + r.path + "</h1><p>" + r.get("text") + "</p></body></html>";
        }
    }

    // ---------------------------------------------------------------- answers

    static Map<String, Object> answer(int success, String title, String message) {
        return obj("success", success, "alertTitle", title, "alertMessage", message);
    }

    static Map<String, Object> ok() {
        return answer(1, "", "");
    }

    static Map<String, Object> notSignedIn() {
        return answer(0, "Not signed in", "Please sign in first");
    }

    // ---------------------------------------------------------------- users

    /** The signed-in user of a request: a known user id whose login token, when sent, is right. */
    Map<String, String> me(Http r) {
        for (String k : new String[]{"userNo", "userID", "userId", "user_id"}) {
            Map<String, String> u = s.get("user", r.get(k));
            if (u == null) continue;
            for (String t : new String[]{"loginToken", "userToken"})
                if (r.p.containsKey(t) && !r.get(t).equals(u.get("token"))) return null;
            return u;
        }
        return null;
    }

    /** Who a like or hit counts for: the user, else the device, else nobody in particular. */
    String who(Http r) {
        Map<String, String> u = me(r);
        if (u != null) return "u" + u.get("id");
        for (String k : new String[]{"deviceId", "deviceID", "udid", "devID"}) if (!r.get(k).isEmpty()) return "d" + r.get(k);
        return null;
    }

    Object oldLogin(Http r, boolean create) {
        String login = r.get("userID"), pass = r.get("password");
        Map<String, String> u = s.find("user", "email", login);
        if (u == null) u = s.get("user", login);
        if (create) {
            if (u != null) return "2---Sign up failed---This email is already registered";
            if (!login.contains("@") || pass.length() < 6) return "2---Sign up failed---Give an email and a password of 6 or more characters";
            u = newUser(login, login.substring(0, login.indexOf('@')), pass);
        } else if (u == null || !pass.equals(u.get("password"))) {
            return "2---Log in failed---Wrong email or password";
        }
        return "1---" + u.get("id") + "---" + u.get("name") + "---" + u.get("password");
    }

    Map<String, String> newUser(String email, String name, String pass) {
        Map<String, String> u = new LinkedHashMap<>();
        for (String c : s.all("user").get(0).keySet()) u.put(c, "");
        u.put("name", name);
        u.put("email", email);
        u.put("password", pass);
        u.put("token", "tok" + System.nanoTime());
        u.put("color", "#3366cc");
        u.put("sex", "1");
        u.put("agePrivacy", "0");
        u.put("showQueue", "0");
        u.put("banStatus", "0");
        return s.add("user", u);
    }

    Object forgot(Http r) {
        if (s.find("user", "email", r.get("email")) == null) return "2---Not found---No account has this email";
        return "1---mail sent";
    }

    Object userUpdate(Http r) throws Exception {
        Map<String, String> u = me(r);
        if (u == null) return notSignedIn();
        byte[] pic = r.files.get("uploadedfile");
        if (pic != null) {
            if (ImageIO.read(new ByteArrayInputStream(pic)) == null) return answer(0, "Upload failed", "This is not a picture");
            String path = "pp/" + u.get("id") + "_" + System.nanoTime() + ".jpg";
            s.files.put(path, pic);
            u.put("pppath", path);
        }
        String[][] fields = {{"name", "name"}, {"location", "from"}, {"selfStatus", "status"}, {"bday", "bday"},
                {"agePrivacy", "agePrivacy"}, {"hideSeen", "hideSeen"}, {"sex", "sex"}};
        for (String[] f : fields) {
            if (!r.p.containsKey(f[0])) continue;
            if (f[0].equals("name") && r.get("name").trim().isEmpty()) return answer(0, "Error", "The name cannot be empty");
            u.put(f[1], r.get(f[0]));
        }
        return ok();
    }

    Object changePassword(Http r) {
        Map<String, String> u = me(r);
        if (u == null) return notSignedIn();
        if (!r.get("password").equals(u.get("password"))) return answer(0, "Error", "Current password is incorrect");
        if (r.get("newpass").length() < 6) return answer(0, "Error", "The new password is too short");
        u.put("password", r.get("newpass"));
        return answer(1, "Saved", "Your password is changed");
    }

    // ---------------------------------------------------------------- likes and hits

    /** Records a like once per person; false when it was there already. */
    boolean like(String kind, String ref, String who) {
        if (who != null) {
            for (Map<String, String> l : s.all("like"))
                if (l.get("kind").equals(kind) && l.get("ref").equals(ref) && l.get("who").equals(who)) return false;
            Map<String, String> l = new LinkedHashMap<>();
            l.put("kind", kind);
            l.put("ref", ref);
            l.put("who", who);
            s.add("like", l);
        }
        return true;
    }

    static void inc(Map<String, String> row, String col) {
        row.put(col, String.valueOf(Long.parseLong(row.get(col).isEmpty() ? "0" : row.get(col)) + 1));
    }

    Object textFeedback(Http r) {
        Map<String, String> t = s.get("text", r.get("smsID"));
        if (t == null) return answer(0, "Not found", "This text is gone");
        switch (r.get("smsFeedback")) {
            case "1":
                if (!like("text", t.get("id"), who(r))) return answer(2, "Liked already", "You like this text already");
                inc(t, "likes");
                return ok();
            case "100":
                inc(t, "shares");
                return ok();
            case "8":
                if (s.get("ttag", r.get("catID")) == null) return answer(0, "Error", "No such tag");
                Map<String, String> rep = new LinkedHashMap<>();
                rep.put("kind", "wrongTag");
                rep.put("ref", t.get("id"));
                rep.put("tag", r.get("catID"));
                s.add("report", rep);
                return answer(1, "Thanks", "The moderators will look at its tag");
            case "11":
            case "12":
                Map<String, String> u = me(r);
                if (u == null) return notSignedIn();
                if (!"1".equals(u.get("showQueue"))) return answer(0, "Not allowed", "Only moderators vote on the queue");
                if (!"0".equals(t.get("status"))) return answer(0, "Too late", "This text is not in the queue any more");
                if (!like("vote", t.get("id"), "u" + u.get("id"))) return answer(0, "Voted already", "You voted on this text already");
                boolean yes = r.get("smsFeedback").equals("11");
                inc(t, yes ? "approvals" : "disapprovals");
                t.put("status", yes ? "1" : "2");
                return answer(1, yes ? "Approved" : "Declined", yes ? "The text is published" : "The text is declined");
            default:
                return answer(0, "Error", "Unknown feedback");
        }
    }

    Object imageFeedback(Http r) {
        Map<String, String> im = s.get("image", r.get("imgID"));
        boolean hit = r.get("imgFeedback").equals("100");
        Map<String, Object> a;
        if (im == null) a = answer(0, "Not found", "This image is gone");
        else if (hit) {
            inc(im, "shares");
            return ok();
        } else if (!like("image", im.get("id"), who(r))) a = answer(2, "Liked already", "You like this image already");
        else {
            inc(im, "likes");
            a = ok();
        }
        return hit ? a : Collections.singletonList(a);
    }

    Object likeComment(Http r, String table, String id) {
        Map<String, String> c = s.get(table, id);
        if (c == null) return answer(0, "Not found", "This comment is gone");
        if (!like(table, id, who(r))) return answer(2, "Liked already", "You like this comment already");
        inc(c, "likes");
        return ok();
    }

    // ---------------------------------------------------------------- texts

    Object uploadText(Http r) {
        Map<String, String> u = me(r);
        if (u == null) return "0---Not signed in---Please sign in first";
        String text = r.get("sms").trim();
        if (text.isEmpty()) return "0---Empty---Write a text first";
        if (s.get("ttag", r.get("catID")) == null) return "0---No tag---Choose a tag";
        if (s.get("lang", r.get("language")) == null) return "0---No language---Choose a language";
        if (!r.get("forced").equals("1")) {
            for (Map<String, String> t : s.all("text"))
                if (t.get("text").trim().equalsIgnoreCase(text))
                    return "2---Duplicate---This text is there already (#:" + t.get("id") + ")";
        }
        Map<String, String> t = new LinkedHashMap<>();
        for (String c : s.all("text").get(0).keySet()) t.put(c, "0");
        t.put("tag", r.get("catID"));
        t.put("user", u.get("id"));
        t.put("text", text);
        t.put("lang", r.get("language"));
        t.put("status", "0");
        t.put("dupliOf", r.get("dupliMsgID"));
        s.add("text", t);
        return "1---Uploaded---Your text waits for the moderators (#:" + t.get("id") + ")";
    }

    // ---------------------------------------------------------------- images

    Object picture(Http r) throws Exception {
        String path = r.path.substring(1);
        byte[] b = s.files.get(path);
        if (b == null) b = s.files.get(path.replace("_thumb.", "."));
        if (b != null) return b;
        return Http.picture(r.script, 48, 36);
    }

    String imagePath(Map<String, String> im) {
        return im.get("path").isEmpty() ? "img/" + im.get("id") + ".jpg" : im.get("path");
    }

    int count(String table, String col, String value) {
        int n = 0;
        for (Map<String, String> c : s.all(table)) if (value.equals(c.get(col))) n++;
        return n;
    }

    /** An image in the shape the hand parser of FragmentImageList reads (numbers as strings). */
    Map<String, Object> imageJson(Map<String, String> im) {
        Map<String, String> u = s.get("user", im.get("user"));
        List<Object> tags = new ArrayList<>();
        for (String id : im.get("tags").split(",")) {
            Map<String, String> t = s.get("itag", id);
            if (t != null) tags.add(obj("tagid", id, "name", t.get("name")));
        }
        return obj("imgID", im.get("id"), "imgtitle", im.get("title"), "path", imagePath(im),
                "width", im.get("w"), "height", im.get("h"), "likes", im.get("likes"),
                "comments", String.valueOf(count("icomment", "img", im.get("id"))), "date", im.get("date"),
                "userNo", im.get("user"), "userName", u.get("name"), "userColor", u.get("color"),
                "pppath", pp(u), "OS", im.get("os"), "tags", tags);
    }

    String pp(Map<String, String> u) {
        return u.get("pppath").isEmpty() ? "pp/" + u.get("id") + ".jpg" : u.get("pppath");
    }

    static final long[] DATE_FILTER_HOURS = {0, 24, 24 * 7, 24 * 30, 24 * 365, Long.MAX_VALUE / 3600000L};

    /** Sorts by "sortBy": 1 popular, 2 recent, 3 liked within the date filter (1..5), 4 random. */
    static List<Map<String, String>> sortPage(List<Map<String, String>> rows, String sortBy, int dateFilter, int start) {
        Comparator<Map<String, String>> recent = Comparator.comparingLong(m -> -Long.parseLong(m.get("_t")));
        Comparator<Map<String, String>> liked = Comparator.comparingLong(m -> -Long.parseLong(m.get("likes")));
        switch (sortBy) {
            case "1": rows.sort(liked.thenComparing(recent)); break;
            case "3":
                long from = System.currentTimeMillis() - DATE_FILTER_HOURS[Math.max(1, Math.min(5, dateFilter))] * 3600000L;
                rows.removeIf(m -> Long.parseLong(m.get("_t")) < from);
                rows.sort(liked.thenComparing(recent));
                break;
            case "4": Collections.shuffle(rows); break;
            default: rows.sort(recent);
        }
        return new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + PAGE, rows.size())));
    }

    Object imagesList(Http r) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<String> langs = r.get("selectLang").isEmpty() ? null : Arrays.asList(r.get("selectLang").split(","));
        String tag = r.get("tagID"), parent = r.get("parentID"), forUser = r.get("forUserNo");
        for (Map<String, String> im : s.all("image")) {
            List<String> tags = Arrays.asList(im.get("tags").split(","));
            if (!forUser.isEmpty() && !forUser.equals(im.get("user"))) continue;
            if (!tag.isEmpty() && !tags.contains(tag)) continue;
            if (!parent.isEmpty() && tags.stream().noneMatch(t -> s.get("itag", t) != null && parent.equals(s.get("itag", t).get("parent")))) continue;
            if (langs != null && !langs.contains(im.get("lang"))) continue;
            if (hideAdult(r) && "1".equals(im.get("adult"))) continue;
            rows.add(im);
        }
        List<Object> images = new ArrayList<>();
        for (Map<String, String> im : sortPage(rows, r.get("sortBy"), r.num("dateFilter", 5), r.num("startIndex", 0)))
            images.add(imageJson(im));
        return obj("images", images, "alertTitle", "");
    }

    boolean hideAdult(Http r) {
        for (String k : new String[]{"adultHide", "hideAdult", "adult"}) if (r.get(k).equals("1")) return true;
        return false;
    }

    /** The image tag tree: one object holding "Parent Tags" (the shape both hand parsers and ImageTagListResult read). */
    Object imageTags() {
        List<Object> parents = new ArrayList<>();
        for (Map<String, String> p : s.all("iparent")) {
            List<Object> tags = new ArrayList<>();
            for (Map<String, String> t : s.all("itag"))
                if (t.get("parent").equals(p.get("id")))
                    tags.add(obj("tagid", t.get("id"), "tagID", t.get("id"), "name", t.get("name"), "alias", t.get("alias"),
                            "sort", t.get("sort"), "childPreviewPath", "tags/t" + t.get("id") + ".jpg"));
            parents.add(obj("parentid", p.get("id"), "parentID", p.get("id"), "Parent", p.get("name"), "sort", p.get("sort"),
                    "Hot", p.get("hot"), "Featured", p.get("featured"), "parentColor", p.get("color"),
                    "previewPath", "tags/p" + p.get("id") + ".jpg", "tags", tags));
        }
        return Collections.singletonList(obj("APIColors", "1", "helpText", "Choose up to 3 tags that fit your image",
                "uploadTerms", "Upload only images you may share.", "UploadTagsLimit", 3, "Parent Tags", parents));
    }

    Object uploadImage(Http r) throws Exception {
        Map<String, String> u = me(r);
        byte[] pic = r.files.get("uploadedfile");
        Map<String, Object> a;
        BufferedImage img = pic == null ? null : ImageIO.read(new ByteArrayInputStream(pic));
        List<String> tags = new ArrayList<>();
        String lang = "";
        for (String id : r.get("tags").split(",")) {
            Map<String, String> t = s.get("itag", id.trim());
            if (t != null && t.get("parent").equals(LANGUAGE_GROUP)) lang = t.get("id");
            else if (t != null) tags.add(t.get("id"));
        }
        if (u == null) a = notSignedIn();
        else if (img == null) a = answer(0, "Upload failed", "No picture arrived");
        else if (tags.isEmpty()) a = answer(0, "Upload failed", "Choose at least one tag");
        else if (tags.size() > 3) a = answer(0, "Upload failed", "Choose 3 tags at most");
        else {
            Map<String, String> im = new LinkedHashMap<>();
            for (String c : s.all("image").get(0).keySet()) im.put(c, "0");
            im.put("user", u.get("id"));
            im.put("title", r.get("imageCaption"));
            im.put("source", r.get("source"));
            if (!lang.isEmpty()) tags.add(lang);
            im.put("tags", String.join(",", tags));
            im.put("lang", lang);
            im.put("w", String.valueOf(img.getWidth()));
            im.put("h", String.valueOf(img.getHeight()));
            im.put("os", "Android");
            s.add("image", im);
            im.put("path", "uploads/" + im.get("id") + ".jpg");
            s.files.put(im.get("path"), pic);
            a = answer(1, "Uploaded", "Your image is uploaded (!:" + im.get("id") + ")");
        }
        return Collections.singletonList(a);
    }

    // ---------------------------------------------------------------- push

    Map<String, String> pushSet(String token) {
        Map<String, String> p = s.find("push", "token", token);
        if (p == null) {
            p = new LinkedHashMap<>();
            p.put("token", token);
            for (String k : new String[]{"gm", "gn", "trendam", "trendpm", "mention"}) p.put(k, "1");
            s.add("push", p);
        }
        return p;
    }

    Object pushSettings(Http r) {
        if (r.get("token").isEmpty()) return r.get("update").equals("1") ? "0---Error---This device has no push registration" : null;
        Map<String, String> p = pushSet(r.get("token"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (r.get("update").equals("1")) {
            for (String k : new String[]{"gm", "gn", "trendam", "trendpm", "mention"})
                if (r.p.containsKey(k)) p.put(k, r.get(k).equals("1") ? "1" : "0");
            return "1---Saved---Your notification settings are saved";
        }
        Map<String, Object> sett = new LinkedHashMap<>();
        sett.put("success", 1);
        for (String k : new String[]{"gm", "gn", "trendam", "trendpm", "mention"}) sett.put(k, p.get(k));
        Http.el(b, "entries", obj("sett", sett));
        return b.toString();
    }

    Object registerPush(Http r) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (r.get("devToken").isEmpty()) {
            Http.el(b, "response", obj("success", 0, "message", "No device token"));
        } else {
            pushSet(r.get("devToken")).put("registered", "1");
            Http.el(b, "response", obj("success", 1, "message", "Registered"));
        }
        return b.toString();
    }

    static Map<String, String> map(Object... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], String.valueOf(kv[i + 1]));
        return m;
    }
}
