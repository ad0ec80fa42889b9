package com.talrora;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * オブジェクトJSON化クラス
 *
 */
class JsonMap extends HashMap<Object,Object> {
    private static final long serialVersionUID = -4895330496105688666L;
    /* JSONファクトリ */
    ObjectMapper mMapper = new ObjectMapper();
    /**
     * コンストラクタ
     */
    public JsonMap() {
    	super();
    }
    /**
     * コンストラクタ
     * @param jsonStr JSON文字列
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
	public JsonMap(String jsonStr) throws IOException {
		// Parses the text as one JSON object and copies its top-level entries in; nested objects
		// and arrays arrive as plain maps and lists.
		Map<?,?> aParams = mMapper.readValue(jsonStr, Map.class);
		this.putAll(aParams);
    }
    /**
     * コンストラクタ
     * @param m JAVAオブジェクト
     */
    public JsonMap(Map<?, ?> m) {
        super(m);
    }
    /**
     * JSON文字列取得
     * @return JSON文字列
     * @throws IOException
     */
    String toJson() throws IOException {
    	// Writes only the map's entries; the mapper field is not an entry.
    	return mMapper.writeValueAsString(this);
    }
    
}
