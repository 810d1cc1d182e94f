package components.common.templates;

import components.base.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TemplateParser extends FieldRenderer
{
	private static final String PLACEHOLDER = "(\\$\\{(.*?)\\})";
	private static final Pattern matchPlaceholder = Pattern.compile(PLACEHOLDER);
	private static final String REPLACEHOLDER = "\\$\\{%s\\}";
	private String template = "";
	private String parsed = "";
	protected String tplEncoding = "UTF-8";
	
	public synchronized String getTemplate() {
		return template;
	}
	
	public synchronized String getTplEncoding() {
		return this.tplEncoding;
	}

	public synchronized void setTplEncoding(String tplEncoding) {
		this.tplEncoding = tplEncoding;
	}

	public synchronized void setTemplate(String template) {
		this.template = template;
	}

	public synchronized String getParsed() {
		return this.parsed;
	}

	public synchronized void clearParsed() {
		this.parsed = "";
	}
	
	
	/**
	 * Convert any CR to HTML line breaks
	 * 
	 * Ignore any existing HTML BR elements 
	 */
	public void setHtmlLinefeeds() {
		parsed = parsed.replaceAll("(?<!>{1,1})\n",  "<br/>\n");
	}
	/**
	 * Remove any CR
	 * 
	 */
		public void setNoLinefeeds() {
			parsed = parsed.replaceAll("\n", "");
		}
	
	
	/**
	 * Convert any HTML <br> *and* <br/> elements to CRs
	 *
	 */
	public void setLinefeeds() {
		parsed = parsed.replaceAll("<br>", "\n");
		parsed = parsed.replaceAll("<br/>", "\n");
		
	}
	
	/**
	 * Convert any CR to HTML line breaks in the template
	 * 
	 * Ignore any existing HTML BR elements 
	 */
	public void setHtmlLinefeedsTpl() {
		template = template.replaceAll("(?<!>{1,1})\n",  "<br/>\n");
	}
	
	/**
	 * Convert HTML tag characters to Entities in the template 
	 */
	public void escapeTpl() {
		template = StringUtils.escapeHtml(template);
	}
	
	/**
	 * Convert Entities back to HTML tag characters in the template 
	 */
	public void unEscapeTpl() {
		template = StringUtils.unEscapeHtml(template);
	}	

	/**
	 * Remove any CR in the template.
	 * 
	 */
		public void setNoLinefeedsTpl() {
			template = template.replaceAll("\n", "");
		}
	
	
	/**
	 * Convert any HTML <br> *and* <br/> elements to CRs
	 * in the template.
	 */
		public void setLinefeedsTpl() {
			template = template.replaceAll("\r\n", "\n");
			template = template.replaceAll("<br>\n", "\n");
			template = template.replaceAll("<br/>\n", "\n");
			
			template = template.replaceAll("<br>", "\n");
			template = template.replaceAll("<br/>", "\n");
		}
	
	
	
	/**
	 * Append the template to the parsed text and replace its placeholders
	 * with the rendered field values (fields must be loaded into the
	 * parent object already).
	 * 
	 * Returns the parsed template.
	 * 
	 * @return parsed template
	 */
	public String parseTemplate()
	{
		removePlaceHolders();
		parsed += template;
		
		Matcher matcher = matchPlaceholder.matcher(parsed);
		
		while (matcher.find())
		{
			if (matcher.groupCount() == 2)
			{
				String value = "";
				String group = matcher.group(2);
				String[] prefixSplit = group.split("\\.");
				RenderField f = null;
				if (prefixSplit.length > 1) {
					f = getFieldBySourceName(prefixSplit[0], prefixSplit[1]);
				} else {
					f = getFieldBySourceName(group);
				}
	
				if (f != null)
				{
					value = f.render();
				}
				
				parsed = parsed.replaceAll(String.format(REPLACEHOLDER, group), Matcher.quoteReplacement(value));
			}
		}

		return parsed;
	}
	
	public String parseTemplate(String template)
  {
    removePlaceHolders();
    String parsed = template;
    
    Matcher matcher = matchPlaceholder.matcher(parsed);
    
    while (matcher.find())
    {
      if (matcher.groupCount() == 2)
      {
        String value = "";
        String group = matcher.group(2);
        String[] prefixSplit = group.split("\\.");
        RenderField f = null;
        if (prefixSplit.length > 1) {
          f = getFieldBySourceName(prefixSplit[0], prefixSplit[1]);
        } else {
          f = getFieldBySourceName(group);
        }
  
        if (f != null)
        {
          value = f.render();
        }
        
        parsed = parsed.replaceAll(String.format(REPLACEHOLDER, group), Matcher.quoteReplacement(value));
      }
    }

    return parsed;
  }

	public void addParsed(String append) {
		parsed += append;
	}

	public String loadTemplateBody(String fileName) throws IOException {
		// Read the template
		FileInputStream inStream = new FileInputStream(fileName);
		InputStreamReader reader = new InputStreamReader(inStream, tplEncoding);
		char[] buffer = new char[1024];
		template = "";
		parsed = "";
		
		int read;
		while ( (read = reader.read(buffer, 0, 1024)) > 0 ) {
			template += new String(buffer, 0, read);
			Arrays.fill(buffer, '\u0000');
		}
		reader.close();
		inStream.close();
		return template.trim();
	}
	
	public void saveTemplateBody(String fileName) throws IOException {
		// Write the template
		FileOutputStream outStream = new FileOutputStream(fileName);
		OutputStreamWriter writer = new OutputStreamWriter(outStream, tplEncoding);
		writer.write(template);
		writer.flush();
		writer.close();
		outStream.close();
	}	
}
