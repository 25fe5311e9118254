// Stand-in for the carrier's game portal REST API, for running and testing the app on this machine;
// in-memory data; not the real server.
// This file holds the seeded catalogue, users and history, and the PNG placeholders the server serves.
package portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class PortalSeed {

    private PortalSeed() {
    }

    // id | type (1 app, 2 game) | categories | name | developer | price VND | age in days | version | code | size KB | popularity
    private static final String[] CATALOGUE = {
            "1|2|2|Shadow Blade|Lotus Studio|0|3|1.4.2|42|5120|90",
            "2|2|2|Sky Raiders|Red River Games|15000|12|2.0.1|201|6144|80",
            "3|2|2,4|Jungle Run|Lotus Studio|0|40|1.1.0|11|3072|70",
            "4|2|2|Tank Assault|Iron Hill|10000|5|3.2.0|320|5632|55",
            "5|2|2|Ninja Rush|Bamboo Play|0|75|1.0.5|6|2048|40",
            "6|2|3|Block Master|Pixel Pond|0|2|2.3.0|23|1536|95",
            "7|2|3|Color Link|Pixel Pond|5000|20|1.2.0|12|1280|35",
            "8|2|3|Word Quest|Bright Minds|0|33|1.0.9|9|1792|30",
            "9|2|3|Gem Cascade|Red River Games|15000|6|1.6.0|16|2560|65",
            "10|2|3|Sudoku Daily|Bright Minds|0|100|4.0.0|40|1024|25",
            "11|2|4|Street Drift|Iron Hill|20000|9|1.3.1|13|6144|75",
            "12|2|4|Moto Hero|Bamboo Play|0|25|2.1.0|21|4608|60",
            "13|2|4|Kart Blitz|Lotus Studio|0|55|1.0.0|1|3584|45",
            "14|2|4|Turbo Highway|Red River Games|15000|90|2.2.2|22|5120|50",
            "15|2|5|Goal Strike|Saigon Sports Lab|0|4|5.0.1|51|4096|85",
            "16|2|5|Table Tennis Pro|Saigon Sports Lab|10000|28|1.8.0|18|2048|20",
            "17|2|5|Basket Shot|Bamboo Play|0|60|1.0.2|3|1536|35",
            "18|2|5,3|Badminton Star|Saigon Sports Lab|0|110|1.1.1|7|2560|15",
            "19|1|1|Quick Scanner|Handy Tools|0|15|3.1.0|31|1024|70",
            "20|1|1|File Keeper|Handy Tools|0|45|2.0.0|20|1280|40",
            "21|1|1|Battery Saver|Green Cell|15000|8|1.5.0|15|1024|45",
            "22|1|1|VGame|Tordarix|0|1|1.1.0|2|3072|60",
            "23|1|6|Tune Box|Melody Works|0|18|2.4.0|24|2560|65",
            "24|1|6|Karaoke Live|Melody Works|15000|35|1.9.0|19|4096|50",
            "25|1|6|Radio VN|Sound Wave|0|70|1.2.3|12|1536|30",
            "26|1|7|English Daily|Bright Minds|0|10|3.0.0|30|2048|55",
            "27|1|7|Math Kids|Bright Minds|10000|50|1.4.0|14|3072|25",
            "28|1|8|Chat Now|Hanoi Social|0|22|6.1.0|61|3584|80",
            "29|1|8|Photo Share|Hanoi Social|0|85|2.7.0|27|4096|45",
    };

    private static final String[][] COMMENTS = {
            // content, user, rating, days ago, title, text
            {"1", "1", "5", "2", "Great fun", "Fast action, smooth on my phone. 100% worth it!"},
            {"1", "2", "4", "1", "Good", "Nice levels, a bit hard after stage 10."},
            {"2", "1", "5", "9", "Best shooter", "Bought it and do not regret it."},
            {"2", "3", "3", "7", "OK", "Fun but drains the battery & gets hot."},
            {"3", "2", "4", "20", "Addictive", "I play it on the bus every day."},
            {"6", "1", "5", "1", "Relaxing", "Simple puzzles, good for short breaks."},
            {"6", "3", "4", "1", "Nice", "Would like more levels + a night mode."},
            {"11", "2", "5", "5", "Amazing cars", "The drift physics feel real."},
            {"15", "3", "4", "3", "Goal!", "Controls are easy to learn."},
            {"22", "2", "5", "1", "Handy store", "All the carrier games in one place."},
    };

    private static final String[][] ADS = {
            {"2", "Sky Raiders: the new season is here"},
            {"11", "Street Drift: race the city at night"},
            {"6", "Block Master: free puzzles every day"},
            {"24", "Karaoke Live: sing with your friends"},
    };

    static void seed(PortalServer s) {
        long now = PortalServer.now();
        long today = now / 86400;
        String[][] cats = {{"1", "1", "Tools"}, {"2", "2", "Action"}, {"3", "2", "Puzzle"}, {"4", "2", "Racing"},
                {"5", "2", "Sports"}, {"6", "1", "Music"}, {"7", "1", "Education"}, {"8", "1", "Social"}};
        for (String[] c : cats)
            s.categories.put(Integer.parseInt(c[0]), new PortalServer.Category(Integer.parseInt(c[0]), Integer.parseInt(c[1]), c[2]));

        for (String row : CATALOGUE) {
            String[] f = row.split("\\|");
            PortalServer.Content c = new PortalServer.Content();
            c.id = Integer.parseInt(f[0]);
            c.type = Integer.parseInt(f[1]);
            for (String cat : f[2].split(",")) c.categories.add(Integer.parseInt(cat));
            c.name = f[3];
            c.developer_name = f[4];
            c.price = Integer.parseInt(f[5]);
            c.created_at = now - Long.parseLong(f[6]) * 86400 - 3600L * c.id;
            c.version_name = f[7];
            c.version_code = Integer.parseInt(f[8]);
            c.file_size = Long.parseLong(f[9]) * 1024 + 37L * c.id;
            int pop = Integer.parseInt(f[10]);
            c.package_id = c.name.equals("VGame") ? "vn.tordarix.vgame"
                    : "vn.portal." + (c.type == 2 ? "game." : "app.") + c.name.toLowerCase().replaceAll("[^a-z0-9]", "");
            String category = s.categories.get(c.categories.get(0)).display_name.toLowerCase();
            c.description = c.name + (category.matches("[aeiou].*") ? " is an " : " is a ") + category + (c.type == 2 ? " game" : " app") + " by " + c.developer_name
                    + ". " + (c.price > 0 ? "Premium edition without ads." : "Free to play and download.")
                    + " Version " + c.version_name + " brings bug fixes and smoother graphics.";
            Random r = new Random(c.id * 7919L);
            int ageDays = Integer.parseInt(f[6]);
            int total = 0;
            for (int d = 0; d < Math.min(60, ageDays + 1); d++) {
                int n = r.nextInt(pop + 1);
                c.dailyDownloads.put(today - d, n);
                total += n;
            }
            c.download_count = total + (ageDays > 60 ? pop * (ageDays - 60) / 2 : 0);
            c.seedRatingCount = 3 + pop / 4;
            c.seedRatingSum = c.seedRatingCount * (3.0 + (pop % 20) / 10.0);
            c.seedFavorites = pop / 3;
            s.contents.put(c.id, c);
        }

        PortalServer.User u1 = user(s, 1, "0911111111", "123456", "Nguyen Van An", "an@mail.example", "Tordarix");
        PortalServer.User u2 = user(s, 2, "0922222222", "123456", "Tr\u1ea7n Th\u1ecb B\u00ecnh", "binh@mail.example", "Hanoi Social");
        PortalServer.User u3 = user(s, 3, "0933333333", "123456", "Le Van Cuong", "cuong@mail.example", "");
        PortalServer.User u4 = user(s, 4, "0944444444", "123456", "Pham Thi Dung", "dung@mail.example", "Bright Minds");

        int[][] packs = {{1, 2000, 1, 3, 1}, {2, 10000, 7, 10, 3}, {3, 30000, 30, 50, 10}};
        String[] packNames = {"VIP Day", "VIP Week", "VIP Month"};
        int[][] packGames = {{2, 4, 9}, {2, 4, 7, 9, 11, 14}, {2, 4, 7, 9, 11, 14, 16, 21, 24, 27}};
        for (int k = 0; k < packs.length; k++) {
            PortalServer.Pkg p = new PortalServer.Pkg();
            p.id = packs[k][0];
            p.price = packs[k][1];
            p.days = packs[k][2];
            p.free_download_count = packs[k][3];
            p.free_gift_count = packs[k][4];
            p.name = packNames[k];
            p.description = p.free_download_count + " premium downloads and " + p.free_gift_count
                    + (p.free_gift_count == 1 ? " gift for " : " gifts for ") + PortalServer.days(p.days);
            for (int g : packGames[k]) p.games.add(g);
            s.packages.put(p.id, p);
        }

        u1.owned.add(2);
        u1.owned.add(9);
        u1.downloaded.put(2, now - 8 * 86400);
        u1.downloaded.put(1, now - 2 * 86400);
        u1.downloaded.put(6, now - 86400);
        u1.favorites.add(1);
        u1.favorites.add(2);
        u1.favorites.add(11);
        u1.packages.put(2, now + 5 * 86400);
        u2.owned.add(11);
        u2.downloaded.put(11, now - 5 * 86400);
        u2.favorites.add(3);
        u2.packages.put(1, now - 4 * 86400);

        PortalServer.Content c2 = s.contents.get(2), c9 = s.contents.get(9), c11 = s.contents.get(11), c1 = s.contents.get(1);
        PortalServer.Pkg p1 = s.packages.get(1), p2 = s.packages.get(2);
        history(s, u1, "1", p1.price, null, p1, 30, "Subscribed to VIP Day");
        history(s, u1, "2", 0, null, p1, 29, "Cancelled VIP Day");
        history(s, u1, "5", c2.price, c2, null, 9, "Bought " + c2.name);
        history(s, u1, "1", p2.price, null, p2, 9, "Subscribed to VIP Week");
        history(s, u1, "5", c9.price, c9, null, 6, "Bought " + c9.name);
        history(s, u1, "4", 0, c1, null, 3, "Gift of " + c1.name + " to " + u2.username).receiver = u2.username;
        history(s, u1, "3", p2.price, null, p2, 2, "Renewed VIP Week");
        history(s, u2, "5", c11.price, c11, null, 5, "Bought " + c11.name);
        history(s, u2, "1", p1.price, null, p1, 5, "Subscribed to VIP Day");

        u1.friends.add(2);
        u2.friends.add(1);
        u2.friends.add(4);
        u4.friends.add(2);
        PortalServer.FriendRequest fr = new PortalServer.FriendRequest();
        fr.from = u3.id;
        fr.to = u1.id;
        fr.time = now - 2 * 86400;
        s.friendRequests.add(fr);
        PortalServer.Suggestion sg = new PortalServer.Suggestion();
        sg.by = u2.id;
        sg.to = u1.id;
        sg.suggested = u4.id;
        sg.time = now - 86400;
        s.suggestions.add(sg);

        for (String[] c : COMMENTS) {
            PortalServer.Comment m = new PortalServer.Comment();
            m.id = s.nextId.incrementAndGet();
            m.contentId = Integer.parseInt(c[0]);
            m.userId = Integer.parseInt(c[1]);
            m.rating = Integer.parseInt(c[2]);
            m.updated_at = now - Long.parseLong(c[3]) * 86400 - 60L * m.id;
            m.title = c[4];
            m.content = c[5];
            s.comments.add(m);
        }
        for (String[] a : ADS) {
            PortalServer.Ad ad = new PortalServer.Ad();
            ad.contentId = Integer.parseInt(a[0]);
            ad.name = a[1];
            s.ads.add(ad);
        }
    }

    private static PortalServer.User user(PortalServer s, int id, String phone, String pass, String name, String email, String company) {
        PortalServer.User u = new PortalServer.User(id, phone, pass, name, email);
        u.company = company;
        s.users.put(phone, u);
        return u;
    }

    private static PortalServer.Transaction history(PortalServer s, PortalServer.User u, String type, int cost,
                                                    PortalServer.Content c, PortalServer.Pkg p, int daysAgo, String text) {
        PortalServer.Transaction t = s.addTransaction(u, type, cost, c, p, text);
        t.time = PortalServer.now() - daysAgo * 86400L - 60L * t.id;
        return t;
    }

    private static final int[] PALETTE = {0xE53935, 0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1,
            0xFDD835, 0x6D4C41, 0xD81B60, 0x3949AB, 0x7CB342, 0x546E7A};

    static int colour(int n) {
        return PALETTE[Math.abs(n) % PALETTE.length];
    }

    /** A w x h RGB PNG: background colour with one lighter shape (a circle, or a bar when wide is set). */
    static byte[] png(int w, int h, int rgb, boolean bar) {
        int light = ((((rgb >> 16) & 255) + 255) / 2 << 16) | ((((rgb >> 8) & 255) + 255) / 2 << 8) | (((rgb & 255) + 255) / 2);
        byte[] raw = new byte[h * (1 + 3 * w)];
        int i = 0, r = Math.min(w, h) / 3;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2, dy = y - h / 2;
                boolean in = bar ? Math.abs(dy) < h / 8 && Math.abs(dx) < w * 3 / 8 : dx * dx + dy * dy < r * r;
                int c = in ? light : rgb;
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream d = new DeflaterOutputStream(z);
            d.write(raw);
            d.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                    (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(t);
        out.write(data);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }
}
