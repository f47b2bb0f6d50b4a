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
    final Store store;

    Api(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Http r = new Http(ex);
            Object body;
            synchronized (store) {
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
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.equals("picture")) return picture(r); // picture: graph.facebook.com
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
            case "unregPush.php": return unregisterPush(r);
            case "auth.php": return auth(r);
            case "command.php": return command(r);
            case "deleteImage.php": return deleteImage(r);
            case "deletesms.php": return deleteText(r);
            case "getComments.php": return textComments(r);
            case "globalParams.php": return globalParams(r);
            case "getImages.php": return r.get("mode").equals("5") ? oneImage(r) : imagesList(r);
            case "getImagesTags.php": return imageTags();
            case "getImgComments.php": return imageComments(r);
            case "languages.php": return languages();
            case "profile.php": return profile(r);
            case "getsmses.php": return texts(r);
            case "users.php": return users();
            case "report.php": return report(r);
            case "approve.php": return approve(r);
            case "sendComment.php": return sendComment(r, "tcomment", "text", store.get("text", r.get("smsID")));
            case "sendImgComment.php": return sendComment(r, "icomment", "img", store.get("image", r.get("imgID")));
            case "comfeedback.php": return likeComment(r, "tcomment", r.get("comID")); // SMSCommentsAdapter: success 1 = liked
            case "notifications.php": return notifications(r);
            case "tags.php": return textTags(r);
            default:
                return n.endsWith(".php") ? null : page(r);
        }
    }

    /** The web pages WebViewActivity opens: statistics, upcoming tags, duplicates of a text; and the privacy page. */
    String page(Http r) {
        if (r.path.startsWith("/privacy"))
            return "<html><body><h1>Privacy policy</h1><p>We keep your e-mail address, your name and what you upload, like and"
                    + " comment, to run your account and show your posts.</p><p>We share none of it with others, but the texts and"
                    + " images you upload, which everybody sees.</p><p>Write to support@sampleapp.example to have your account deleted.</p></body></html>";
        StringBuilder b = new StringBuilder("<html><body><h1>" + r.path + "</h1><ul>");
        if (r.path.contains("duplitext")) {
            Map<String, String> of = store.get("text", r.get("id"));
            String text = r.params.containsKey("DupliForm[text]") ? r.get("DupliForm[text]") : of == null ? "" : of.get("text");
            for (Map<String, String> t : store.all("text"))
                if (t != of && similar(t.get("text"), text)) b.append("<li>#:").append(t.get("id")).append("</li>");
        } else if (r.path.contains("upcoming")) {
            for (Map<String, String> t : store.all("ttag")) if (t.get("hidden").equals("0") && count("text", "tag", t.get("id")) == 0) b.append("<li>").append(t.get("name")).append("</li>");
        } else {
            b.append("<li>").append(store.all("text").size()).append(" texts</li><li>").append(store.all("image").size())
                    .append(" images</li><li>").append(store.all("user").size()).append(" users</li>");
        }
        return b.append("</ul></body></html>").toString();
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
            Map<String, String> u = store.get("user", r.get(k));
            if (u == null) continue;
            for (String t : new String[]{"loginToken", "userToken"})
                if (r.params.containsKey(t) && !r.get(t).equals(u.get("token"))) return null;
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
        Map<String, String> u = store.find("user", "email", login);
        if (u == null) u = store.get("user", login);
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
        Map<String, String> u = row(store.all("user").get(0), "name", name, "email", email, "password", pass, "token", "tok" + System.nanoTime(),
                "color", "#3366cc", "sex", "1", "status", "", "from", "", "bday", "", "pppath", "", "fb", "", "google", "");
        return store.add("user", u);
    }

    Object forgot(Http r) {
        if (store.find("user", "email", r.get("email")) == null) return "2---Not found---No account has this email";
        return "1---mail sent";
    }

    Object userUpdate(Http r) throws Exception {
        Map<String, String> u = me(r);
        if (u == null) return notSignedIn();
        byte[] pic = r.files.get("uploadedfile");
        if (pic != null) {
            if (ImageIO.read(new ByteArrayInputStream(pic)) == null) return answer(0, "Upload failed", "This is not a picture");
            String path = "pp/" + u.get("id") + "_" + System.nanoTime() + ".jpg";
            store.files.put(path, pic);
            u.put("pppath", path);
        }
        String[][] fields = {{"name", "name"}, {"location", "from"}, {"selfStatus", "status"}, {"bday", "bday"},
                {"agePrivacy", "agePrivacy"}, {"hideSeen", "hideSeen"}, {"sex", "sex"}};
        for (String[] f : fields) {
            if (!r.params.containsKey(f[0])) continue;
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
            for (Map<String, String> l : store.all("like"))
                if (l.get("kind").equals(kind) && l.get("ref").equals(ref) && l.get("who").equals(who)) return false;
            store.add("like", row(null, "kind", kind, "ref", ref, "who", who));
        }
        return true;
    }

    static void inc(Map<String, String> row, String col) {
        String v = row.get(col);
        row.put(col, String.valueOf(Long.parseLong(v == null || v.isEmpty() ? "0" : v) + 1));
    }

    Object textFeedback(Http r) {
        Map<String, String> t = store.get("text", r.get("smsID"));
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
                if (store.get("ttag", r.get("catID")) == null) return answer(0, "Error", "No such tag");
                store.add("report", row(null, "kind", "wrongTag", "ref", t.get("id"), "tag", r.get("catID")));
                return answer(1, "Thanks", "The moderators will look at its tag");
            case "11":
            case "12":
                return approve(r);
            default:
                return answer(0, "Error", "Unknown feedback");
        }
    }

    Object imageFeedback(Http r) {
        Map<String, String> im = store.get("image", r.get("imgID"));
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
        Map<String, String> c = store.get(table, id);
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
        if (store.get("ttag", r.get("catID")) == null) return "0---No tag---Choose a tag";
        if (store.get("lang", r.get("language")) == null) return "0---No language---Choose a language";
        if (!r.get("forced").equals("1")) {
            for (Map<String, String> t : store.all("text"))
                if (similar(t.get("text"), text))
                    return "2---Duplicate---This text is there already (#:" + t.get("id") + ")";
        }
        Map<String, String> t = store.add("text", row(store.all("text").get(0), "tag", r.get("catID"), "user", u.get("id"), "text", text,
                "lang", r.get("language"), "status", "0", "dupliOf", r.get("dupliMsgID")));
        return "1---Uploaded---Your text waits for the moderators (#:" + t.get("id") + ")";
    }

    // ---------------------------------------------------------------- images

    Object picture(Http r) throws Exception {
        String path = r.path.substring(1);
        byte[] b = store.files.get(path);
        if (b == null) b = store.files.get(path.replace("_thumb.", "."));
        if (b != null) return b;
        return Http.picture(r.script, 48, 36);
    }

    String imagePath(Map<String, String> im) {
        return im.get("path").isEmpty() ? "img/" + im.get("id") + ".jpg" : im.get("path");
    }

    int count(String table, String col, String value) {
        int n = 0;
        for (Map<String, String> c : store.all(table)) if (value.equals(c.get(col))) n++;
        return n;
    }

    /** An image in the shape the hand parser of FragmentImageList reads (numbers as strings). */
    Map<String, Object> imageJson(Map<String, String> im) {
        Map<String, String> u = store.get("user", im.get("user"));
        List<Object> tags = new ArrayList<>();
        for (String id : im.get("tags").split(",")) {
            Map<String, String> t = store.get("itag", id);
            if (t != null) tags.add(obj("tagid", id, "name", t.get("name")));
        }
        return obj("imgID", im.get("id"), "imgtitle", im.get("title"), "path", imagePath(im),
                "width", im.get("w"), "height", im.get("h"), "likes", im.get("likes"),
                "comments", String.valueOf(count("icomment", "img", im.get("id"))), "date", im.get("date"),
                "userNo", im.get("user"), "userName", u.get("name"), "userColor", u.get("color"),
                "pppath", pp(u), "OS", "2", "tags", tags);
    }

    /** A user's picture: a full URL. */
    static String pp(Map<String, String> u) {
        return IMAGES + (u.get("pppath").isEmpty() ? "pp/" + u.get("id") + ".jpg" : u.get("pppath"));
    }

    static final String IMAGES = "http://images.example/";

    /** The colour without its '#' (seed colours have it), for the parsers that add one. */
    static String bare(Map<String, String> u) {
        return u.get("color").replace("#", "");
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
        for (Map<String, String> im : store.all("image")) {
            List<String> tags = Arrays.asList(im.get("tags").split(","));
            if (!forUser.isEmpty() && !forUser.equals(im.get("user"))) continue;
            if (!tag.isEmpty() && !tags.contains(tag)) continue;
            if (!parent.isEmpty() && tags.stream().noneMatch(t -> store.get("itag", t) != null && parent.equals(store.get("itag", t).get("parent")))) continue;
            if (langs != null && !langs.contains(im.get("lang"))) continue;
            if (hideAdult(r) && "1".equals(im.get("adult"))) continue;
            rows.add(im);
        }
        List<Object> images = new ArrayList<>();
        for (Map<String, String> im : sortPage(rows, r.get("sortBy"), r.num("dateFilter", 5), r.num("startIndex", 0)))
            images.add(imageJson(im));
        Map<String, Object> a = ok();
        a.put("images", images);
        return a;
    }

    boolean hideAdult(Http r) {
        for (String k : new String[]{"adultHide", "hideAdult"}) if (r.get(k).equals("1")) return true;
        return false;
    }

    /** The image tag tree: one object holding "Parent Tags" (the shape both hand parsers and ImageTagListResult read). */
    Object imageTags() {
        List<Object> parents = new ArrayList<>();
        for (Map<String, String> p : store.all("iparent")) {
            List<Object> tags = new ArrayList<>();
            for (Map<String, String> t : store.all("itag"))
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
            Map<String, String> t = store.get("itag", id.trim());
            if (t != null && t.get("parent").equals(LANGUAGE_GROUP)) lang = t.get("id");
            else if (t != null) tags.add(t.get("id"));
        }
        if (u == null) a = notSignedIn();
        else if (img == null) a = answer(0, "Upload failed", "No picture arrived");
        else if (tags.isEmpty()) a = answer(0, "Upload failed", "Choose at least one tag");
        else if (tags.size() > 3) a = answer(0, "Upload failed", "Choose 3 tags at most");
        else {
            if (!lang.isEmpty()) tags.add(lang);
            Map<String, String> im = store.add("image", row(store.all("image").get(0), "user", u.get("id"), "title", r.get("imageCaption"),
                    "source", r.get("source"), "tags", String.join(",", tags), "lang", lang,
                    "w", String.valueOf(img.getWidth()), "h", String.valueOf(img.getHeight())));
            im.put("path", "uploads/" + im.get("id") + ".jpg");
            store.files.put(im.get("path"), pic);
            a = answer(1, "Uploaded", "Your image is uploaded (!:" + im.get("id") + ")");
        }
        return Collections.singletonList(a);
    }

    // ---------------------------------------------------------------- push

    Map<String, String> pushSet(String token) {
        Map<String, String> p = store.find("push", "token", token);
        return p != null ? p : store.add("push", row(null, "token", token, "gm", "1", "gn", "1", "trendam", "1", "trendpm", "1", "mention", "1"));
    }

    Object pushSettings(Http r) {
        if (r.get("token").isEmpty()) return r.get("update").equals("1") ? "0---Error---This device has no push registration" : null;
        Map<String, String> p = pushSet(r.get("token"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (r.get("update").equals("1")) {
            for (String k : new String[]{"gm", "gn", "trendam", "trendpm", "mention"})
                if (r.params.containsKey(k)) p.put(k, r.get(k).equals("1") ? "1" : "0");
            return "1---Saved---Your notification settings are saved";
        }
        Http.el(b, "entries", obj("sett", obj("success", 1, "gm", p.get("gm"), "gn", p.get("gn"), "trendam", p.get("trendam"),
                "trendpm", p.get("trendpm"), "mention", p.get("mention"))));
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

    Object unregisterPush(Http r) {
        Map<String, String> p = store.find("push", "token", r.get("devToken"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (p != null) p.put("registered", "0");
        Http.el(b, "response", obj("success", p == null ? 0 : 1, "message", p == null ? "Unknown device" : "Unregistered"));
        return b.toString();
    }

    static Map<String, String> row(Map<String, String> template, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        if (template != null) for (String c : template.keySet()) m.put(c, "0");
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- sign-in, profile, users

    Object auth(Http r) {
        Map<String, String> u;
        if (!r.get("network_name").isEmpty()) {
            String col = r.get("network_name").equals("facebook") ? "fb" : r.get("network_name").equals("google") ? "google" : null;
            if (col == null || r.get("network_id").isEmpty()) return answer(0, "Sign in failed", "Unknown network");
            u = store.find("user", col, r.get("network_id"));
            if (u == null) {
                u = newUser(r.get("email"), r.get("name").isEmpty() ? "New user" : r.get("name"), "");
                u.put(col, r.get("network_id"));
            }
        } else {
            String email = r.get("loginID").trim(), pass = r.get("password");
            u = store.find("user", "email", email);
            if (r.get("emailAuthMode").equals("2")) {
                if (u != null) return answer(0, "Sign up failed", "This email is already registered");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return answer(0, "Sign up failed", "This is not an email");
                if (pass.length() < 6) return answer(0, "Sign up failed", "The password needs 6 or more characters");
                u = newUser(email, email.substring(0, email.indexOf('@')), pass);
            } else if (u == null || pass.isEmpty() || !pass.equals(u.get("password"))) {
                return answer(0, "Log in failed", "Wrong email or password");
            }
        }
        if (!r.get("PNToken").isEmpty()) pushSet(r.get("PNToken")).put("user", u.get("id"));
        Map<String, Object> a = ok();
        a.put("userId", Long.parseLong(u.get("id")));
        a.put("email", u.get("email"));
        a.put("token", u.get("token"));
        return a;
    }

    Map<String, Object> userJson(Map<String, String> u) {
        return obj("userNo", Long.parseLong(u.get("id")), "userName", u.get("name"), "userColor", u.get("color"), "pppath", pp(u));
    }

    Object users() {
        return obj("success", 1, "alertTitle", "", "alertMessage", "", "sections", sections(""));
    }

    List<Object> sections(String parent) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> sec : store.all("section")) {
            if (!sec.get("parent").equals(parent)) continue;
            List<Object> users = new ArrayList<>();
            for (String id : sec.get("users").split(",")) if (store.get("user", id) != null) users.add(userJson(store.get("user", id)));
            List<Object> subs = sections(sec.get("id"));
            list.add(obj("title", sec.get("title"), "users", subs.isEmpty() ? users : null, "subsections", subs.isEmpty() ? null : subs));
        }
        return list;
    }

    Object profile(Http r) {
        String other = r.get("otherUserNo").isEmpty() ? r.get("otherUserID") : r.get("otherUserNo");
        Map<String, String> me = me(r), u = other.isEmpty() ? me : store.get("user", other);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (u == null) {
            Http.el(b, "entries", obj("success", 0, "message", other.isEmpty() ? "Not signed in" : "No such user"));
            return b.toString();
        }
        if (me != u) inc(u, "views");
        String id = u.get("id");
        int texts = 0, likes = 0, imgs = 0, imgLikes = 0;
        for (Map<String, String> t : store.all("text"))
            if (t.get("user").equals(id) && t.get("status").equals("1")) {
                texts++;
                likes += Integer.parseInt(t.get("likes"));
            }
        for (Map<String, String> im : store.all("image"))
            if (im.get("user").equals(id)) {
                imgs++;
                imgLikes += Integer.parseInt(im.get("likes"));
            }
        boolean hideAge = u.get("agePrivacy").equals("3") || u.get("bday").isEmpty();
        String bday = u.get("bday");
        Map<String, Object> x = new LinkedHashMap<>();
        x.put("userNo", id);
        x.put("banStatus", u.get("banStatus"));
        x.put("showQueue", u.get("showQueue"));
        x.put("regDt", u.get("date").substring(0, 10));
        x.put("noOfCom", count("tcomment", "user", id));
        x.put("bdayDetail2017", hideAge ? "Hidden" : u.get("agePrivacy").equals("2") ? bday.substring(0, 4) : bday);
        x.put("userColor", bare(u));
        x.put("imgComms", count("icomment", "user", id));
        x.put("badge", obj("badgeName", "1".equals(u.get("showQueue")) ? "Moderator" : "Member"));
        x.put("name", u.get("name"));
        if (!hideAge) x.put("age", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - Integer.parseInt(bday.substring(0, 4))));
        x.put("sex", u.get("sex"));
        x.put("from", u.get("from"));
        x.put("pppath", pp(u));
        x.put("views", u.getOrDefault("views", "0"));
        x.put("downloads", String.valueOf(texts));
        x.put("status", "1".equals(u.get("hideSeen")) ? "hidden" : "online");
        x.put("selfStatus", u.get("status"));
        if (me == u || !hideAge) x.put("bday", bday);
        x.put("agePrivacy", u.get("agePrivacy"));
        x.put("pts", String.valueOf(likes));
        x.put("total", String.valueOf(texts));
        x.put("trend", String.valueOf(likes / Math.max(1, texts)));
        x.put("lastSn", "1".equals(u.get("hideSeen")) ? "" : "Last seen " + u.get("date").substring(0, 10));
        x.put("imgLikes", String.valueOf(imgLikes));
        x.put("imgUploads", String.valueOf(imgs));
        x.put("imgScore", String.valueOf(imgLikes));
        x.put("btmInfo", "Member since " + u.get("date").substring(0, 10));
        Http.el(b, "entries", obj("user", x));
        return b.toString();
    }

    Object languages() {
        List<Object> l = new ArrayList<>();
        for (Map<String, String> g : store.all("lang")) l.add(obj("id", Long.parseLong(g.get("id")), "name", g.get("name")));
        Map<String, Object> a = ok();
        a.put("languages", l);
        return a;
    }

    /** Badges count what is new since the app last asked ("secBack" seconds ago). */
    Object globalParams(Http r) {
        long since = System.currentTimeMillis() - Math.min(r.num("secBack", Integer.MAX_VALUE), 100L * 365 * 86400) * 1000L;
        Map<String, String> u = me(r);
        int news = 0, chat = 0, queue = 0, notes = 0;
        for (Map<String, String> t : store.all("text")) {
            if (Long.parseLong(t.get("_t")) < since) continue;
            if (t.get("tag").equals("23") && t.get("status").equals("1")) news++;
            if (u != null && "1".equals(u.get("showQueue"))) {
                if (t.get("tag").equals("79")) chat++;
                if (t.get("status").equals("0")) queue++;
            }
        }
        if (u != null)
            for (Map<String, String> n : store.all("notif"))
                if (n.get("user").equals(u.get("id")) && n.get("seen").equals("0") && Long.parseLong(n.get("_t")) >= since) notes++;
        Map<String, Object> a = ok();
        a.put("badges", obj("new23", news, "new79", chat, "new46", queue, "notificationBadge", notes));
        a.put("params", obj("tempPur", 0, "fullScreenAdFreq", 5));
        return a;
    }

    Object command(Http r) {
        String c = r.get("actionString").trim();
        Map<String, String> u = me(r);
        if (c.isEmpty()) return answer(0, "Command", "Type a command");
        if (c.equalsIgnoreCase("help"))
            return answer(1, "Commands", "@:<user no> opens a profile, !:<image id> an image, #:<text id> a text; also: stats, me");
        if (c.equalsIgnoreCase("stats"))
            return answer(1, "Stats", store.all("text").size() + " texts, " + store.all("image").size() + " images, " + store.all("user").size() + " users");
        if (c.equalsIgnoreCase("me"))
            return u == null ? notSignedIn() : answer(1, "You", u.get("name") + ", user no. " + u.get("id"));
        return answer(0, "Unknown command", "No command \"" + c + "\"; type help");
    }

    // ---------------------------------------------------------------- texts

    Map<String, Object> textJson(Map<String, String> t, Map<String, String> me) {
        Map<String, String> u = store.get("user", t.get("user")), tag = store.get("ttag", t.get("tag"));
        Map<String, String> d = store.get("text", t.get("dupliOf"));
        String q = "0";
        if (me != null) for (Map<String, String> v : store.all("vote"))
            if (v.get("text").equals(t.get("id")) && v.get("user").equals(me.get("id"))) q = v.get("val");
        return obj("smsID", t.get("id"), "text", t.get("text"), "tagID", t.get("tag"), "tagName", tag == null ? "" : tag.get("name"),
                "userID", u.get("name"), "userNo", u.get("id"), "userName", u.get("name"), "userColor", u.get("color"),
                "pppath", pp(u), "likes", t.get("likes"), "comments", count("tcomment", "text", t.get("id")),
                "date", t.get("date"), "OS", 2, "dupliId", d == null ? 0 : d.get("id"), "dupliMsg", d == null ? "" : d.get("text"),
                "approvals", t.get("approvals"), "disapprovals", t.get("disapprovals"), "qFeedback", q, "lang", t.get("lang"));
    }

    Object texts(Http r) {
        Map<String, String> me = me(r);
        String mode = r.get("mode"), tag = r.get("tagID");
        List<String> langs = r.get("selectLang").isEmpty() ? null : Arrays.asList(r.get("selectLang").split(","));
        String forUser = r.get("forUserNo").isEmpty() && me != null ? me.get("id") : r.get("forUserNo");
        String search = r.get("search").trim().toLowerCase(), dupli = r.get("checkDupliText").trim();
        boolean queue = mode.equals("1") && tag.equals("46");
        List<String> favs = r.get("favTags").isEmpty() ? Collections.<String>emptyList() : Arrays.asList(r.get("favTags").split(","));
        if (queue && (me == null || !"1".equals(me.get("showQueue"))))
            return answer(0, "Not allowed", "Only moderators see the queue");
        if (mode.equals("3") && search.length() < 2) return answer(0, "Search", "Type at least 2 letters");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> t : store.all("text")) {
            boolean published = t.get("status").equals("1");
            if (queue) {
                boolean voted = false;
                for (Map<String, String> v : store.all("vote"))
                    voted |= v.get("text").equals(t.get("id")) && v.get("user").equals(me.get("id"));
                if (r.get("sortBy").equals("2") ? !voted : (voted || !t.get("status").equals("0"))) continue;
                rows.add(t);
                continue;
            }
            switch (mode) {
                case "5": if (t.get("id").equals(r.get("smsID"))) rows.add(t); continue;
                case "2": if (!t.get("user").equals(forUser) || t.get("status").equals("2")
                        || (!published && (me == null || !forUser.equals(me.get("id"))))
                        || (r.num("tagID", 0) > 0 && !t.get("tag").equals(tag))) continue; break; // the uploads' tag chooser
                case "6": if (!published || !similar(t.get("text"), dupli)) continue; break;
                default:
                    if (!published) continue;
                    if (mode.equals("1") && !t.get("tag").equals(tag)) continue;
                    if (mode.equals("0") && !favs.isEmpty() && !favs.contains(t.get("tag"))) continue;
                    if (mode.equals("3") && !t.get("text").toLowerCase().contains(search)) continue;
            }
            if (!mode.equals("1") && store.get("ttag", t.get("tag")).get("hidden").equals("1")) continue;
            if (langs != null && !mode.equals("2") && !langs.contains(t.get("lang"))) continue;
            if (r.get("hideAdult").equals("1") && t.get("adult").equals("1")) continue;
            rows.add(t);
        }
        int total = rows.size();
        List<Object> texts = new ArrayList<>();
        String sort = queue ? "2" : r.get("sortBy");
        for (Map<String, String> t : sortPage(rows, sort, r.num("dateFilter", 5), r.num("startIndex", 0)))
            if (texts.size() < r.num("rows", PAGE)) texts.add(textJson(t, me)); // a page holds the rows asked for
        Map<String, Object> a = ok();
        if (mode.equals("5") && texts.isEmpty()) a = answer(0, "Not found", "No text has this id");
        a.put("texts", mode.equals("6") && texts.isEmpty() ? null : texts);
        a.put("totalTexts", total);
        return a;
    }

    /** A duplicate: the same words, whatever the case, spacing and punctuation. */
    static boolean similar(String a, String b) {
        String x = a.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim(), y = b.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return !y.isEmpty() && x.equals(y);
    }

    Object textTags(Http r) {
        List<Object> tags = new ArrayList<>();
        long since = System.currentTimeMillis() - 86400000L;
        for (Map<String, String> t : store.all("ttag")) {
            if (t.get("hidden").equals("1")) continue;
            int fresh = 0;
            for (Map<String, String> x : store.all("text"))
                if (x.get("tag").equals(t.get("id")) && x.get("status").equals("1") && Long.parseLong(x.get("_t")) >= since) fresh++;
            tags.add(obj("tagID", Long.parseLong(t.get("id")), "tagName", t.get("name"), "parentTag", t.get("parent"),
                    "recentDef", t.get("recentDef"), "newMsgs", fresh, "parentSort", t.get("parentSort"),
                    "childSort", t.get("childSort"), "thumbPath", "thumbs/" + t.get("id") + ".png"));
        }
        Map<String, Object> a = ok();
        a.put("updateNeeded", 0);
        a.put("textUploadTerms", "Upload only texts you wrote or may share. No hate, no ads.");
        a.put("tags", tags);
        return a;
    }

    Object approve(Http r) {
        Map<String, String> t = store.get("text", r.get("smsID")), u = me(r);
        if (u == null) return notSignedIn();
        if (!"1".equals(u.get("showQueue"))) return answer(0, "Not allowed", "Only moderators vote on the queue");
        if (t == null || !"0".equals(t.get("status"))) return answer(0, "Too late", "This text is not in the queue any more");
        for (Map<String, String> v : store.all("vote"))
            if (v.get("text").equals(t.get("id")) && v.get("user").equals(u.get("id"))) return answer(0, "Voted already", "You voted on this text already");
        boolean yes = r.get("smsFeedback").equals("11");
        if (!yes && !r.get("smsFeedback").equals("12")) return answer(0, "Error", "Unknown decision");
        store.add("vote", row(null, "text", t.get("id"), "user", u.get("id"), "val", r.get("smsFeedback")));
        inc(t, yes ? "approvals" : "disapprovals");
        t.put("status", yes ? "1" : "2");
        return answer(1, yes ? "Approved" : "Declined", yes ? "The text is published" : "The text is declined");
    }

    Object deleteText(Http r) {
        Map<String, String> t = store.get("text", r.get("smsID")), u = me(r);
        if (u == null) return notSignedIn();
        if (t == null) return answer(0, "Not found", "This text is gone");
        if (!t.get("user").equals(u.get("id"))) return answer(0, "Not allowed", "You can delete only your own texts");
        store.all("text").remove(t);
        store.all("tcomment").removeIf(c -> c.get("text").equals(t.get("id")));
        return answer(1, "Deleted", "Your text is deleted");
    }

    // ---------------------------------------------------------------- comments

    /** A comment; text comments (XML) carry the colour without '#', image comments (JSON) with it. */
    Map<String, Object> commentMap(Map<String, String> c, boolean xml) {
        Map<String, String> u = store.get("user", c.get("user"));
        return obj("comID", c.get("id"), "text", c.get("body"), "userNo", u.get("id"), "userID", u.get("name"), "userName", u.get("name"),
                "userColor", xml ? bare(u) : u.get("color"), "pppath", pp(u), "likes", c.get("likes"), "date", c.get("date"), "OS", 2);
    }

    List<Map<String, String>> commentsOf(String table, String col, String id, int offset) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> c : store.all(table)) if (c.get(col).equals(id)) l.add(c);
        l.sort(Comparator.comparingLong(m -> -Long.parseLong(m.get("_t"))));
        return l.subList(Math.min(offset, l.size()), Math.min(offset + PAGE, l.size()));
    }

    Object textComments(Http r) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><comments>");
        String id = r.get("smsID");
        Http.el(b, "total", count("tcomment", "text", id));
        for (Map<String, String> c : commentsOf("tcomment", "text", id, r.num("offset", 0))) Http.el(b, "comment", commentMap(c, true));
        return b.append("</comments>").toString();
    }

    Object imageComments(Http r) {
        String id = r.get("imgID");
        if (store.get("image", id) == null) return answer(0, "Not found", "This image is gone");
        List<Object> l = new ArrayList<>();
        for (Map<String, String> c : commentsOf("icomment", "img", id, r.num("offset", 0))) l.add(commentMap(c, false));
        Map<String, Object> a = ok();
        a.put("total", count("icomment", "img", id));
        a.put("comments", l);
        return a;
    }

    /** Posts a comment; text comments answer "status---title---message", image comments JSON. */
    Object sendComment(Http r, String table, String col, Map<String, String> on) {
        boolean text = table.equals("tcomment");
        Map<String, String> u = me(r);
        String body = r.get("comment").trim();
        Map<String, Object> a;
        if (u == null) a = notSignedIn();
        else if (on == null) a = answer(0, "Not found", "This item is gone");
        else if (body.isEmpty()) a = answer(0, "Empty", "Write a comment first");
        else {
            store.add(table, row(null, col, on.get("id"), "user", u.get("id"), "body", body, "likes", "0", "reply", ""));
            if (!on.get("user").equals(u.get("id")))
                store.add("notif", row(null, "user", on.get("user"), "by", u.get("id"), "type", text ? "1" : "2", "ref", on.get("id"),
                        "body", "commented: " + body, "seen", "0"));
            a = answer(1, "Posted", "Your comment is posted");
        }
        return text ? a.get("success") + "---" + a.get("alertTitle") + "---" + a.get("alertMessage") : a;
    }

    // ---------------------------------------------------------------- images, reports, notifications

    Object oneImage(Http r) {
        Map<String, String> im = store.get("image", r.get("imgID"));
        Map<String, Object> a = ok();
        a.put("images", im == null ? Collections.emptyList() : Collections.singletonList(imageJson(im)));
        return a;
    }

    Object deleteImage(Http r) {
        Map<String, String> im = store.get("image", r.get("imgID")), u = me(r);
        if (u == null) return notSignedIn();
        if (im == null) return answer(0, "Not found", "This image is gone");
        if (!im.get("user").equals(u.get("id"))) return answer(0, "Not allowed", "You can delete only your own images");
        store.all("image").remove(im);
        store.all("icomment").removeIf(c -> c.get("img").equals(im.get("id")));
        store.files.remove(im.get("path"));
        return answer(1, "Deleted", "Your image is deleted");
    }

    static final String[] ITEM_TABLES = {"", "text", "tcomment", "image", "icomment"};

    Object report(Http r) {
        int tp = r.num("itemTp", 0);
        if (tp < 1 || tp > 4 || store.get(ITEM_TABLES[tp], r.get("itemID")) == null) return "0---Not found---There is nothing to report";
        String who = who(r);
        for (Map<String, String> x : store.all("report"))
            if (who != null && who.equals(x.get("who")) && x.get("ref").equals(r.get("itemID")) && x.get("kind").equals(ITEM_TABLES[tp]))
                return "0---Reported already---You reported this already";
        store.add("report", row(null, "kind", ITEM_TABLES[tp], "ref", r.get("itemID"), "who", String.valueOf(who), "repuser", r.get("repuser")));
        return "1---Reported---Thanks, the moderators will look at it";
    }

    /** The signed-in user's notifications, newest first: a JSON array (empty when signed out). */
    Object notifications(Http r) {
        Map<String, String> u = me(r);
        if (u == null) return new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> n : store.all("notif")) if (n.get("user").equals(u.get("id"))) rows.add(n);
        List<Object> l = new ArrayList<>();
        for (Map<String, String> n : sortPage(rows, "2", 5, r.num("startIndex", 0))) {
            Map<String, String> by = store.get("user", n.get("by"));
            boolean text = n.get("type").equals("1");
            Map<String, String> t = text ? store.get("text", n.get("ref")) : store.get("image", n.get("ref"));
            l.add(obj("smsID", text ? n.get("ref") : "0", "imgID", text ? "0" : n.get("ref"),
                    "imgPath", text || t == null ? "" : IMAGES + imagePath(t), "preview", t == null ? "" : text ? t.get("text") : t.get("title"),
                    "commentPosted", n.get("body"), "posterName", by.get("name"), "posterEmail", by.get("email"), "userName", u.get("name"),
                    "userColor", bare(by), "pppath", pp(by), "date", n.get("date")));
            n.put("seen", "1");
        }
        return l;
    }
}
