// Stand-in for the NovaTalk server (written from the app's callers): reads the data file.
package com.example.novatalk.stub;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据文件 (users, groups)，每次请求重新读取，文件的改动在下一次请求时生效
 */
public class StubData {

    public static class User {
        long id;
        String dmrId;
        String password;
        String username;
        String callsign;
        Long defaultGroupId; // 没有默认组时为 null
    }

    public static class Group {
        long id;
        String groupNumber;
        String name;
        List<Long> members = new ArrayList<>();
    }

    List<User> users = new ArrayList<>();
    List<Group> groups = new ArrayList<>();

    static StubData load(String file) {
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, StubData.class);
        } catch (IOException e) {
            throw new IllegalStateException("无法读取数据文件: " + file, e);
        }
    }

    User userById(long id) {
        for (User u : users) {
            if (u.id == id) return u;
        }
        return null;
    }

    User userByDmrId(String dmrId) {
        for (User u : users) {
            if (u.dmrId.equals(dmrId)) return u;
        }
        return null;
    }

    Group groupById(long id) {
        for (Group g : groups) {
            if (g.id == id) return g;
        }
        return null;
    }

    Group groupByNumber(String number) {
        for (Group g : groups) {
            if (g.groupNumber.equals(number)) return g;
        }
        return null;
    }

    // 含该用户的组，按文件顺序
    List<Group> groupsOf(long userId) {
        List<Group> result = new ArrayList<>();
        for (Group g : groups) {
            if (g.members.contains(userId)) result.add(g);
        }
        return result;
    }
}
