package com.galvitec.followers.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra values sent with a task request; serialises as {"extraData":{...}}.
 */
public class ExtraData {

    private final Map<String, Object> extraData = new HashMap<>();

    public Map<String, Object> getExtraData() {
        return extraData;
    }
}
