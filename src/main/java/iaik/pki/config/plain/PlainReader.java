/*
 * Parses an INI-like text stream into an ordered list of Section objects and answers
 * case-insensitive lookups on them. The constructor consumes the whole stream at once, so every
 * section is in place before getSection or getSections is called. A bracketed line opens a new
 * section, and the key lines after it fill that section. Skipped, empty and separator-less lines
 * are dropped.
 */
package iaik.pki.config.plain;

import iaik.pki.config.ParserException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

class PlainReader {

    
    /**
     * Holds sections in file order. Sections sharing a name are all kept, so getSection sees the
     * first one and getSections sees all of them.
     */
    protected ArrayList sections_ = new ArrayList();
    
    /**
     * Lines whose first character is one of these are skipped. The empty string never matches,
     * because only non-empty lines are tested.
     */
    protected static final Set SKIP = new HashSet(Arrays.asList(new String[] {";", "#", ""}));
    
    public PlainReader(InputStream is) throws ParserException {
        load(is);
    }

    public Section[] getSections(String section)  {
        if(section == null) {
            throw new NullPointerException("Section name must not be null.");
        }
        Vector result = new Vector();
        for(int i = 0; i < sections_.size(); i ++) {
            Section sec = (Section)sections_.get(i);
            // Both sides are lowercased, so "Common" and "COMMON" both match the stored name
            // "common".
            if(sec.getName().toLowerCase().equals(section.toLowerCase())){
                result.add(sec);
            }
        }
        Section[] ret = new Section[result.size()];
        result.copyInto(ret);
        return ret;
    }

    public Section getSection(String section)  {
        if(section == null) {
            throw new NullPointerException("Section name must not be null.");
        }
        for(int i = 0; i < sections_.size(); i ++) {
            Section sec = (Section)sections_.get(i);
            if(sec.getName().toLowerCase().equals(section.toLowerCase())){
                return sec;
            }
        }
        return null;
    }
    
    private void load(InputStream is) throws ParserException {
        if(is == null) {
            throw new ParserException("InputStream must not be null.", null, "PlainReader:0");
        }
        try {
            // Uses the platform default charset. The stream is not closed here, so the caller
            // keeps ownership of it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            Section section = null;
            while((line = reader.readLine()) != null) {
                line = line.trim();
                if(line.length() > 0) {
                    if(SKIP.contains(line.substring(0, 1))) {
                        continue;
                    }
                }
                if(line.startsWith("[") && line.endsWith("]")) {
                    // Section names are stored lowercased, so "[Common]" becomes a section named
                    // "common".
                    section = new Section(line.substring(1, line.length()-1).toLowerCase());
                    sections_.add(section);
                } else if(isKey(line)) {
                    section.setParameter(readKey(line), readValue(line));
                }
            }
        } catch (FileNotFoundException e) {
            throw new ParserException("Error while reading plain data.", e, "PlainReader:1");
        } catch (IOException e) {
            throw new ParserException("Error while reading plain data.", e, "PlainReader:2");
        } 
    }
    
    private String readKey(String line) {
        // Splits at the first "=", falling back to the first space, so "value = 3600" gives the
        // key "value" and "a=b=c" gives the key "a".
        int index = line.indexOf("=");
        if(index == -1) {
            index = line.indexOf(" ");
        }
        return line.substring(0, index).trim();
    }
    
    private String readValue(String line) {
        // Takes everything after that separator, so "a=b=c" yields "b=c" and "id myStore" yields
        // "myStore".
        int index = line.indexOf("=");
        if(index == -1) {
            index = line.indexOf(" ");
        }
        return line.substring(index+1).trim();
    }
    
    private boolean isKey(String line) {
        if(line.indexOf("=") == -1 && line.indexOf(" ") == -1) {
            return false;
        }
        return true;
    }
    
}
