/*
 * Classifies a message into a three-letter content code, such as TXT, IMG or ITA, from whether it
 * has body text and from the file extensions of its attachments. Each public contentType entry
 * point picks one of two strategies by looking at mHt. Once reload has stored at least one
 * extension-to-type entry, the UsingInfo methods look every extension up in that map and reject
 * unknown ones. While the map is empty, the WithOutInfo methods use built-in extension lists and
 * ignore unknown ones. Four attachment shapes are handled: Attach, maps keyed by
 * YPacket2Define.F_NAME, SKNAttach and KskyBAttach, and only the last two know skvm video and the
 * MTA code.
 */
package priralio.common.api.lgu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import priralio.common.api.kskyb.KskyBAttach;
import priralio.common.api.skn.SKNAttach;
import priralio.mms.api.element.Attach;

import yoyozo.net.ypacket.YPacket2Define;
import yoyozo.template.InnerMsg;
import yoyozo.util.Filex;
import yoyozo.util.Util;

public class ContentTypeMaker extends InnerMsg 
{
  /**
   * Maps an extension, without its dot, to a type name. Only reload fills it, and nothing clears
   * it, so a fresh instance starts empty and uses the built-in lists until reload stores an entry.
   * Lookups always use the lowercased extension, so a key written with capitals in the map file is
   * never found.
   */
  Hashtable<String, String> mHt = new Hashtable<String, String>();

  /**
   * The strategy is chosen on every call from the map's current size, so the same input can give a
   * different result after reload. text_len only matters as zero versus positive.
   */
  public String contentType(int text_len, ArrayList<Attach> list)
  {
    if (mHt.size() > 0)
      return contentTypeUsingInfo(text_len, list);
    else
      return contentTypeWithOutInfo(text_len, list);
  }

  /**
   * Both targets refuse more than 9 entries, but they report it differently: ERR without the map
   * and null with it.
   */
  public String contentType(int text_len, List<Map<String,Object>> list)
  {
    if (mHt.size() > 0)
      return contentTypeUsingInfo(text_len, list);
    else
      return contentTypeWithOutInfo(text_len, list);
  }

  /**
   * For SKN attachments both targets also know the MTA code, and the built-in list adds skvm as
   * video.
   */
  public String contentTypeForSkn(int text_len, ArrayList<SKNAttach> list)
  {
    if (mHt.size() > 0)
      return contentTypeUsingInfoForSkn(text_len, list);
    else
      return contentTypeWithOutInfoForSkn(text_len, list);
  }

  /**
   * Behaves like the SKN dispatcher, apart from the attachment type.
   */
  public String contentTypeForKskyB(int text_len, ArrayList<KskyBAttach> list)
  {
    if (mHt.size() > 0)
      return contentTypeUsingInfoForKskyB(text_len, list);
    else
      return contentTypeWithOutInfoForKskyB(text_len, list);
  }

  /**
   * Counts attachments against built-in extension lists and maps the four counts to a code. An
   * unknown extension is skipped rather than rejected, so body text plus a .gif still yields TXT.
   */
  public String contentTypeWithOutInfo(int text_len, ArrayList<Attach> list)
  {
    int text_cnt = 0;
    int image_cnt = 0;
    int audio_cnt = 0;
    int video_cnt = 0;
    // The body counts once, however long it is. No built-in extension counts as text, so text_cnt
    // stays 0 or 1 on this path.
    if (text_len > 0)
      text_cnt = 1;

    // A null list or a null attachment name throws here and ends in the catch below.
    try
    {
      Attach attach = null;
      String ext = null;
      for (int i = 0; i < list.size(); i++)
      {
        attach = list.get(i);

        // The extension is everything after the last dot, lowercased, so a.JPG gives jpg. With no
        // dot, lastIndexOf gives -1 and the whole name is used: photo gives photo, which matches
        // no list and is not counted.
        ext = attach.getAttachName().substring(attach.getAttachName().lastIndexOf(".") + 1).toLowerCase();
        if (("jpg".equals(ext)) || ("jpeg".equals(ext)))
        {
          image_cnt++;
        }
        else if ("sis".equals(ext))
        {
          image_cnt++;
        }
        else if ("bmp".equals(ext))
        {
          image_cnt++;
        }
        else if ("png".equals(ext))
        {
          image_cnt++;
        }
        else if ("mmf".equals(ext))
        {
          audio_cnt++;
        }
        else if ("skm".equals(ext))
        {
          video_cnt++;
        }
        else if ("k3g".equals(ext))
        {
          video_cnt++;
        }
      }

      // Each test fixes all four counts as zero or positive, so at most one test can match and
      // their order does not change the result. Example: text_len 5 with a.jpg and b.mmf gives
      // counts 1,1,1,0, so ITA. Audio together with video, images together with video, or nothing
      // at all falls through to ERR.
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ITA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOT";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "TXA";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "IMA";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMT";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOV";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ADO";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMG";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt == 0))) {
        return "TXT";
      }

      return "ERR"; /* no known combination of content counts */
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return "ER4"; /* ER4 marks a caught exception, as opposed to ERR */
  }

  /**
   * This variant reads the file name from the F_NAME key and takes its extension with
   * Filex.getExtension instead of the last-dot substring. The built-in lists and the decision
   * table are the same as for Attach.
   */
  public String contentTypeWithOutInfo(int text_len, List<Map<String,Object>> list)
  {
    int text_cnt = 0;
    int image_cnt = 0;
    int audio_cnt = 0;
    int video_cnt = 0;
    if (text_len > 0)
      text_cnt = 1;

    try
    {
      // More than 9 attachments is refused before any counting; exactly 9 passes.
      if (list.size() > 9)
      {
        setErrMsg("too many files.=[{}]", new Object[] { list.size() + "" });
        return "ERR";
      }

      Map<String,Object> file = null;
      String ext = null;
      String filename = null;
      for (Iterator<Map<String,Object>> iterator = list.iterator(); iterator.hasNext();)
      {
        file = iterator.next();
        filename = (String)file.get(YPacket2Define.F_NAME);
        // A missing name returns null rather than ERR or ER4, so callers can get three different
        // failure values from this method. A non-String value under F_NAME throws
        // ClassCastException and ends as ER4.
        if (filename == null)
        {
          setErrMsg("can't find filename in content.");
          return null;
        }

        ext = Filex.getExtension(filename).toLowerCase();
        if (("jpg".equals(ext)) || ("jpeg".equals(ext)))
        {
          image_cnt++;
        }
        else if ("sis".equals(ext))
        {
          image_cnt++;
        }
        else if ("bmp".equals(ext))
        {
          image_cnt++;
        }
        else if ("png".equals(ext))
        {
          image_cnt++;
        }
        else if ("mmf".equals(ext))
        {
          audio_cnt++;
        }
        else if ("skm".equals(ext))
        {
          video_cnt++;
        }
        else if ("k3g".equals(ext))
        {
          video_cnt++;
        }
      }

      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ITA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOT";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "TXA";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "IMA";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMT";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOV";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ADO";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMG";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt == 0))) {
        return "TXT";
      }

      return "ERR"; /* no known combination of content counts */
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return "ER4"; /* ER4 marks a caught exception, as opposed to ERR */
  }

  /**
   * Built-in classification for SKNAttach. It reads getContentName and adds skvm to the video
   * extensions.
   */
  public String contentTypeWithOutInfoForSkn(int text_len, ArrayList<SKNAttach> list)
  {
    int text_cnt = 0;
    int image_cnt = 0;
    int audio_cnt = 0;
    int video_cnt = 0;
    if (text_len > 0)
      text_cnt = 1;

    try
    {
      SKNAttach attach = null;
      String ext = null;
      for (int i = 0; i < list.size(); i++)
      {
        attach = list.get(i);

        ext = attach.getContentName().substring(attach.getContentName().lastIndexOf(".") + 1).toLowerCase();
        if (("jpg".equals(ext)) || ("jpeg".equals(ext)))
        {
          image_cnt++;
        }
        else if ("sis".equals(ext))
        {
          image_cnt++;
        }
        else if ("bmp".equals(ext))
        {
          image_cnt++;
        }
        else if ("png".equals(ext))
        {
          image_cnt++;
        }
        else if ("mmf".equals(ext))
        {
          audio_cnt++;
        }
        else if ("skm".equals(ext))
        {
          video_cnt++;
        }
        else if ("k3g".equals(ext))
        {
          video_cnt++;
        }
        else if ("skvm".equals(ext))
        {
          video_cnt++;
        }
      }

      // These are the same mutually exclusive tests in another order, plus MTA for text with audio
      // and video but no images. Text-less audio with video, images with video, or nothing at all
      // still ends in ERR.
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMG";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOV";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "TXT";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ADO";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMT";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "IMA";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ITA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt > 0)))
        return "MTA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOT";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "TXA";

      return "ERR"; /* no known combination of content counts */
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return "ER4"; /* ER4 marks a caught exception, as opposed to ERR */
  }

  /**
   * Uses the same extension lists and decision table as the SKN method, applied to KskyBAttach.
   */
  public String contentTypeWithOutInfoForKskyB(int text_len, ArrayList<KskyBAttach> list)
  {
    int text_cnt = 0;
    int image_cnt = 0;
    int audio_cnt = 0;
    int video_cnt = 0;
    if (text_len > 0)
      text_cnt = 1;

    try
    {
      KskyBAttach attach = null;
      String ext = null;
      for (int i = 0; i < list.size(); i++)
      {
        attach = list.get(i);

        ext = attach.getContentName().substring(attach.getContentName().lastIndexOf(".") + 1).toLowerCase();
        if (("jpg".equals(ext)) || ("jpeg".equals(ext)))
        {
          image_cnt++;
        }
        else if ("sis".equals(ext))
        {
          image_cnt++;
        }
        else if ("bmp".equals(ext))
        {
          image_cnt++;
        }
        else if ("png".equals(ext))
        {
          image_cnt++;
        }
        else if ("mmf".equals(ext))
        {
          audio_cnt++;
        }
        else if ("skm".equals(ext))
        {
          video_cnt++;
        }
        else if ("k3g".equals(ext))
        {
          video_cnt++;
        }
        else if ("skvm".equals(ext))
        {
          video_cnt++;
        }
      }

      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMG";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOV";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "TXT";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ADO";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMT";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "IMA";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ITA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt > 0)))
        return "MTA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOT";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "TXA";

      return "ERR"; /* no known combination of content counts */
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return "ER4"; /* ER4 marks a caught exception, as opposed to ERR */
  }

  /**
   * Map-driven classification for Attach. Every counted extension must be in mHt, and every
   * failure returns null; setErrMsg is called only for an unknown extension.
   */
  public String contentTypeUsingInfo(int text_len, ArrayList<Attach> list)
  {
    int text_cnt = 0;
    int image_cnt = 0;
    int audio_cnt = 0;
    int video_cnt = 0;
    if (text_len > 0)
      text_cnt = 1;

    String content_type = "";
    try
    {
      Attach attach = null;
      String ext = null;
      for (int i = 0; i < list.size(); i++)
      {
        attach = list.get(i);
        // An attachment whose refer type is 11 is neither looked up nor counted, so it may carry
        // any extension.
        if (attach.getReferType() != 11)
        {
          ext = attach.getAttachName().substring(attach.getAttachName().lastIndexOf(".") + 1)
            .toLowerCase();
          // The mapped type is compared case-insensitively with text, image, video and audio. Any
          // other type name is accepted but counted nowhere. Here a mapped text extension can
          // raise text_cnt above 1, which still counts as text present.
          content_type = mHt.get(ext);
          if (content_type == null)
          {
            setErrMsg("unsupport extension=[" + attach.getAttachName() + "]");
            return null;
          }
          if ("text".equalsIgnoreCase(content_type))
            text_cnt++;
          if ("image".equalsIgnoreCase(content_type))
            image_cnt++;
          if ("video".equalsIgnoreCase(content_type))
            video_cnt++;
          if ("audio".equalsIgnoreCase(content_type))
            audio_cnt++;
        }
      }

      // Uses the same table as the built-in Attach method. Example: with a map entry txt|text,
      // text_len 0 and one .txt file, text_cnt becomes 1 and the result is TXT.
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ITA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOT";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "TXA";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "IMA";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMT";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOV";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ADO";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMG";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt == 0))) {
        return "TXT";
      }

      return null; /* no known combination of content counts */
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Map-driven variant for F_NAME maps. More than 9 entries, a missing name or an unmapped
   * extension each set an error message and return null.
   */
  public String contentTypeUsingInfo(int text_len, List<Map<String,Object>> list)
  {
    int text_cnt = 0;
    int image_cnt = 0;
    int audio_cnt = 0;
    int video_cnt = 0;
    if (text_len > 0)
      text_cnt = 1;

    try
    {
      if (list.size() > 9)
      {
        setErrMsg("too many files.=[{}]", new Object[] { list.size() + "" });
        return null;
      }

      Map<String,Object> file = null;
      String ext = null;
      String filename = null;
      String content_type = null;
      for (Iterator<Map<String,Object>> iterator = list.iterator(); iterator.hasNext();)
      {
        file = iterator.next();
        // A non-String value under F_NAME throws ClassCastException here, and the catch turns it
        // into a null result without an error message.
        filename = (String)file.get(YPacket2Define.F_NAME);
        if (filename == null)
        {
          setErrMsg("can't find filename in content.");
          return null;
        }

        ext = Filex.getExtension(filename).toLowerCase();
        content_type = mHt.get(ext);
        if (content_type == null)
        {
          setErrMsg("unsupport extension=[" + filename + "]");
          return null;
        }
        if ("text".equalsIgnoreCase(content_type))
          text_cnt++;
        if ("image".equalsIgnoreCase(content_type))
          image_cnt++;
        if ("video".equalsIgnoreCase(content_type))
          video_cnt++;
        if ("audio".equalsIgnoreCase(content_type))
          audio_cnt++;
      }

      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ITA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOT";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "TXA";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "IMA";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMT";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOV";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ADO";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMG";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt == 0))) {
        return "TXT";
      }

      return null; /* no known combination of content counts */
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Map-driven SKN classification. Unlike the Attach version, no attachment is skipped by refer
   * type, and the MTA code is available.
   */
  public String contentTypeUsingInfoForSkn(int text_len, ArrayList<SKNAttach> list)
  {
    int text_cnt = 0;
    int image_cnt = 0;
    int audio_cnt = 0;
    int video_cnt = 0;
    if (text_len > 0)
      text_cnt = 1;

    String content_type = "";
    try
    {
      SKNAttach attach = null;
      String ext = null;
      for (int i = 0; i < list.size(); i++)
      {
        attach = list.get(i);

        ext = attach.getContentName().substring(attach.getContentName().lastIndexOf(".") + 1)
          .toLowerCase();
        // On this path skvm counts as video only if the map says so; the built-in skvm rule does
        // not apply.
        content_type = mHt.get(ext);
        if (content_type == null)
        {
          setErrMsg("unsupport extension=[" + attach.getContentName() + "]");
          return null;
        }
        if ("text".equalsIgnoreCase(content_type))
          text_cnt++;
        if ("image".equalsIgnoreCase(content_type))
          image_cnt++;
        if ("video".equalsIgnoreCase(content_type))
          video_cnt++;
        if ("audio".equalsIgnoreCase(content_type))
          audio_cnt++;
      }

      // Combinations not listed, for example images with video, return null just like an unknown
      // extension, but without an error message.
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMG";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOV";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "TXT";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ADO";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMT";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "IMA";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ITA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt > 0)))
        return "MTA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOT";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0))) {
        return "TXA";
      }

      return null; /* no known combination of content counts */
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Behaves like the map-driven SKN method, applied to KskyBAttach.
   */
  public String contentTypeUsingInfoForKskyB(int text_len, ArrayList<KskyBAttach> list)
  {
    int text_cnt = 0;
    int image_cnt = 0;
    int audio_cnt = 0;
    int video_cnt = 0;
    if (text_len > 0)
      text_cnt = 1;

    String content_type = "";
    try
    {
      KskyBAttach attach = null;
      String ext = null;
      for (int i = 0; i < list.size(); i++)
      {
        attach = list.get(i);

        ext = attach.getContentName().substring(attach.getContentName().lastIndexOf(".") + 1)
          .toLowerCase();
        content_type = mHt.get(ext);
        if (content_type == null)
        {
          setErrMsg("unsupport extension=[" + attach.getContentName() + "]");
          return null;
        }
        if ("text".equalsIgnoreCase(content_type))
          text_cnt++;
        if ("image".equalsIgnoreCase(content_type))
          image_cnt++;
        if ("video".equalsIgnoreCase(content_type))
          video_cnt++;
        if ("audio".equalsIgnoreCase(content_type))
          audio_cnt++;
      }

      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMG";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOV";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "TXT";
      if (((text_cnt == 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ADO";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt == 0) && (video_cnt == 0)))
        return "IMT";
      if (((text_cnt == 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "IMA";
      if (((text_cnt > 0) && (image_cnt > 0)) && ((audio_cnt > 0) && (video_cnt == 0)))
        return "ITA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt > 0)))
        return "MTA";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt == 0) && (video_cnt > 0)))
        return "MOT";
      if (((text_cnt > 0) && (image_cnt == 0)) && ((audio_cnt > 0) && (video_cnt == 0))) {
        return "TXA";
      }

      return null; /* no known combination of content counts */
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Loads extension-to-type pairs into mHt. It returns true unless no text could be obtained or an
   * IOException occurred. It never removes existing entries, so a file with no usable line leaves
   * an empty map empty and the built-in lists stay in use.
   */
  public boolean reload(String map_file)
  {
    try
    {
      String text = Filex.getText(map_file);
      // If the bundled resource is also absent, text stays null and the check below returns false.
      if (text == null)
      {
        // fall back to the map bundled on the classpath
        String thisFileRepository = "/priralio/repository/mms/content.map";
        {
          InputStream is = this.getClass().getResourceAsStream(thisFileRepository);
          if ((is != null))
          {
            text = Util.convertStreamToString(is);
          }
        }
      }

      // The given path appears in the message even when the classpath resource was the last source
      // tried.
      if (text == null)
      {
        setErrMsg("can't read content map file. given file is [" + map_file + "]");
        return false;
      }

      text = text.replaceAll("\r\n", "\n");
      String[] lines = Util.explode(text, "\n");
      String line = null;
      for (int i = 0; i < lines.length; i++)
      {
        line = lines[i];

        // strip trailing comment
        if (line.indexOf("#") >= 0)
        {
          // Everything from the first # onward is dropped, so neither an extension nor a type can
          // contain #.
          line = line.substring(0, line.indexOf("#"));
        }

        // Example: jpg | image # photo becomes jpg | image, then splits on | and is trimmed to the
        // pair jpg and image.
        String[] items = Util.explode(line, "|");

        // Lines without a second field, such as blank or comment-only lines, are skipped. Fields
        // after the second are trimmed but not used.
        if (items.length >= 2)
        {
          for (int k = 0; k < items.length; k++)
          {
            items[k] = items[k].trim();
          }
          // A repeated extension overwrites the earlier entry, so the last line for it wins. Keys
          // are stored as written, not lowercased.
          mHt.put(items[0], items[1]);
        }
      }
    } catch (IOException e) {
      // Only an IOException raised while reading the file or resource is caught here; other
      // exceptions propagate to the caller.
      e.printStackTrace();
      return false;
    }
    return true;
  }
}
