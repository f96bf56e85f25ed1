/*
 * Wraps one shared Jackson ObjectMapper, configured once in the static block, for parsing and
 * writing JSON. Dates are written as timestamps, null map values are left out, unknown properties
 * are ignored and empty beans serialize. Every parse or write failure is rethrown as an unchecked
 * RuntimeException.
 */
package com.galvitec.followers.Helpers;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

public class JsonUtils
{
	private static final ObjectMapper mapper;
	static {
		mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	}

	public static JsonNode fromJsonString(final String json)
	{
		try
		{
			return mapper.readTree(json);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException("Unable to parse json", e);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean isValidJson(String json) {
		try {
			// Catches Throwable, so any exception or error from parsing yields false.
			return fromJsonString(json) != null;
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static <T> T fromJsonString(
		final Class<T> type,
		final String json)
	{
		// The typed overloads reject null and "" up front with their own message; the tree
		// overload passes its input straight to readTree.
		if(TextUtils.isEmpty(json)){
			throw new RuntimeException("json is either null or empty (json = " + json + ")");
		}

		try
		{
			return mapper.readValue(json, type);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException("Unable to parse json", e);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unknown error occurred while deserialize object type=" + type + " from json=" + json, e);
		}
	}

	public static <T> T fromJsonString(
		final TypeReference<T> type,
		final String json)
	{
		if(TextUtils.isEmpty(json)){
			throw new RuntimeException("json is either null or empty (json = " + json + ")");
		}

		try
		{
			return mapper.readValue(json, type);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException("Unable to parse json", e);
		}
		catch (Exception e)
		{
			throw new RuntimeException("failed to deserialize object type=" + type + " from json=" + json, e);
		}
	}

	public static String toJsonString(final Object object)
	{
		// A null object gives null rather than the JSON text "null".
		if (object == null)
		{
			return null;
		}

		try
		{
			return mapper.writeValueAsString(object);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException("Unable to parse json", e);
		}
		catch (Exception e)
		{
			final String objectString = object.toString();
			// The message carries at most the first 100 characters of the object's toString, so a
			// large object does not flood the exception text.
			final String shortObjectString = TextUtils.substring(objectString, 0, Math.min(objectString.length(), 100));
			throw new RuntimeException("Failed to serialize object=" + shortObjectString + " to json. Error = " + e.getMessage(), e);
		}
	}

	public static String toOneLineJsonString(final String json)
	{
		// Parses into a raw Map and writes it back compactly, so whitespace and newlines
		// disappear; the input must be a JSON object. Example: {"a": 1,\n "b": null} becomes
		// {"a":1}, since null map values are dropped.
		final Map map = fromJsonString(Map.class, json);
		return JsonUtils.toJsonString(map);
	}
}
