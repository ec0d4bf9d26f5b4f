/*
 * Parses an install referrer query string of NAME=VALUE clauses joined by "&" into a map, then
 * exposes five campaign values by fixed keys. A null referrer leaves the map empty. Each getter
 * returns the stored value or an empty string, never null.
 */
package com.elbenia.neo.android.util;

import java.util.HashMap;
import java.util.Map;

public class InstallReferrer
{
   private static final String CAMPAIGN_SOURCE = "utm_source";
   private static final String CAMPAIGN_MEDIUM = "utm_medium";
   private static final String CAMPAIGN_TERM = "utm_term";
   private static final String CAMPAIGN_CONTENT = "utm_content";
   private static final String CAMPAIGN_NAME = "utm_campaign";
   
   private static final String CLAUSE_DELIMITER = "&";
   private static final String PARAM_VALUE_DELIMTER = "=";
   private static final int PARAM_INDEX = 0;
   private static final int VALUE_INDEX = 1;
   
   private Map<String, String> queryMap = new HashMap<String, String>();
   
   public InstallReferrer(String referrer)
   {
      // split on &
      if (null != referrer)
      {
         // String.split takes a regular expression, but "&" and "=" have no special meaning there,
         // so both split literally. Values are stored as-is, without URL decoding.
         String[] clauses = referrer.split(CLAUSE_DELIMITER);
         for (String s : clauses)
         {
            // should be a NAME=VALUE string
            String[] components = s.split(PARAM_VALUE_DELIMTER);
            // "a=b=c" gives three parts and "a=" gives one, because split drops trailing empty
            // strings, so both clauses are skipped.
            if (2 == components.length)
            {
               // If a name appears twice, the later clause overwrites the earlier one.
               queryMap.put(components[PARAM_INDEX], components[VALUE_INDEX]);
            }
         }
      }
   }
   
   /**
    * 
    * @return 'utm_source' parameter from referrer string; if it is not
    * in the queryMap, it's an empty string.
    */
   public String campaignSource()
   {
      return get(CAMPAIGN_SOURCE);
   }
   
   public String campaignMedium()
   {
      return get(CAMPAIGN_MEDIUM);
   }
   
   public String campaignTerm()
   {
      return get(CAMPAIGN_TERM);
   }
   
   public String campaignContent()
   {
      return get(CAMPAIGN_CONTENT);
   }
   
   public String campaignName()
   {
      return get(CAMPAIGN_NAME);
   }
   
   private String get(String key)
   {
      String value = queryMap.get(key);

      return (null != value) ? value : "";
   }
}
