/*
 * Describes one preroll ad choice as an immutable value: an id, an ad integration and, for VAST
 * only, a request URL. The static factories build a preroll plan as a list of slots. Each slot is
 * an ordered list of alternative options, and the first one is tried first. getPrerolls picks a
 * plan from the settings enum. equals and hashCode cover all three fields, so options can be
 * matched in hash sets. A VAST option's URL carries a timestamp, so two separately built plans do
 * not compare equal.
 */
package com.elbenia.neo.android.video;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdOption
{
   public enum Integration
   {
      YUME,
      ADMOB,
      VAST
   }
   
   @Deprecated
   public enum PrerollSettings
   {
      NONE,
      GTV,
      DEFAULT
   }
   
   /**
    * Base VAST request URLs. The factories append the current time in milliseconds to each one.
    */
   private static final String DEFAULT_VAST_URL = "http://adserver.adtechus.com/?adrawdata|3.0|NETWORK_ID|DEFAULT_PLACEMENT_ID|0|16|ADTECH;loc=100;noperf=1;target=_blank;key=key1+key2+key3+key4;grp=[group];misc=";
   private static final String GTV_VAST_URL     = "http://adserver.adtechus.com/?adrawdata|3.0|NETWORK_ID|GTV_PLACEMENT_ID|0|16|ADTECH;loc=100;noperf=1;target=_blank;key=key1+key2+key3+key4;grp=[group];misc=";
   
   private final String      id;
   private final Integration integration;
   /**
    * Null for YUME and ADMOB options, which are built through the two-argument constructor.
    */
   private final String vastUrl;
   
   private AdOption(String id, Integration integration, String vastUrl)
   {
      this.id = id;
      this.integration = integration;
      this.vastUrl = vastUrl;
   }
   
   /**
    * Construct a new (non-VAST) AdOption
    * @param id
    * @param integration
    */
   private AdOption(String id, Integration integration)
   {
      this(id, integration, null);
   }
   
   public String getId()
   {
      return id;
   }
   
   public Integration getIntegration()
   {
      return integration;
   }
   
   public String getVastUrl()
   {
      return vastUrl;
   }
   
   /*
    * (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      return "AdOption [id=" + id + ", integration=" + integration + ", vastUrl=" + vastUrl + "]";
   }
   
   /*
    * (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Combines the three fields with multiplier 31, and a null field contributes 0. This stays
      // consistent with equals, which compares the same fields.
      result = prime * result + ((id == null) ? 0 : id.hashCode());
      result = prime * result + ((integration == null) ? 0 : integration.hashCode());
      result = prime * result + ((vastUrl == null) ? 0 : vastUrl.hashCode());
      return result;
   }
   
   /*
    * (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      AdOption other = (AdOption) obj;
      if (id == null)
      {
         if (other.id != null)
            return false;
      }
      else if (!id.equals(other.id))
         return false;
      // Enum constants are singletons, so identity comparison is enough.
      if (integration != other.integration)
         return false;
      if (vastUrl == null)
      {
         if (other.vastUrl != null)
            return false;
      }
      else if (!vastUrl.equals(other.vastUrl))
         return false;
      return true;
   }

   public static List<List<AdOption>> getPrerolls(PrerollSettings prerollSettings)
   {
      final List<List<AdOption>> prerolls;
      // Switching on a null enum throws NullPointerException, so prerollSettings must be non-null.
      switch(prerollSettings)
      {
         case NONE:
         {
            prerolls = getEmptyPrerolls();
            break;
         }
         case GTV:
         {
            prerolls = getGtvPrerolls();
            break;
         }
         default:
         {
            prerolls = getDefaultPrerolls();
            break;
         }
      }
      
      return prerolls;
   }
   
   public static List<List<AdOption>> getEmptyPrerolls()
   {
      // An immutable empty plan: a director built from it has no slots to run.
      return Collections.emptyList();
   }
   
   public static List<List<AdOption>> getGtvPrerolls()
   {
      // Append current time to URL to break caching
      final AdOption vastOption1 = new AdOption("slot1_vast", Integration.VAST, GTV_VAST_URL + System.currentTimeMillis());
      
      // The GTV plan has a single slot holding a single VAST option.
      final List<AdOption> slot = Collections.unmodifiableList(Arrays.asList(vastOption1));
      final List<List<AdOption>> all = Collections.unmodifiableList(Arrays.asList(slot));
      
      return all;
   }
   
   public static List<List<AdOption>> getDefaultPrerolls()
   {
      // Append current time to URL to break caching
      final AdOption vastOption1 = new AdOption("slot1_vast", Integration.VAST, DEFAULT_VAST_URL + System.currentTimeMillis());
      // Each option calls currentTimeMillis separately, so the two URLs may differ by a
      // millisecond or be equal.
      final AdOption vastOption2 = new AdOption("slot2_vast", Integration.VAST, DEFAULT_VAST_URL + System.currentTimeMillis());

      final AdOption yumeOption1 = new AdOption("slot1_yume", Integration.YUME);
      final AdOption yumeOption2 = new AdOption("slot2_yume", Integration.YUME);
      
      final AdOption admobOption1 = new AdOption("slot1_admob", Integration.ADMOB);
      final AdOption admobOption2 = new AdOption("slot2_admob", Integration.ADMOB);

      // List order is fallback order. The first slot tries YUME, then VAST, then ADMOB. The second
      // slot starts with VAST, then YUME, then ADMOB.
      final List<AdOption> firstSlot  = Collections.unmodifiableList(Arrays.asList(yumeOption1, vastOption1, admobOption1));
      final List<AdOption> secondSlot = Collections.unmodifiableList(Arrays.asList(vastOption2, yumeOption2, admobOption2));
            
      // Both levels are unmodifiable, so consumers must copy before changing them, as AdSlot does.
      final List<List<AdOption>> all = Collections.unmodifiableList(Arrays.asList(firstSlot, secondSlot));
      
      return all;
   }
}
