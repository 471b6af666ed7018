/*
 * Command-line check of MemCache policy resolution: with an argument it prints the user and groups
 * resolved for it, then it resolves a policy from a hand-built property map with no request and
 * prints login, user, groups and each property type with its entries.
 */
package cz.sytatia.inchange;

import java.util.HashMap;
import java.util.Map;

public class Main {
    public static void main (String args[]) {
        if (args.length >= 1) {
            UserAndGroups ug = MemCache.getPolicy(args[0]);
            System.out.print(args[0]+" -> "+ug.getUser()+"\n");
            for(String g : ug.getGroups())
                System.out.print("\tgroup:"+g+"\n");
        }
        Map<String,String> h = new HashMap<String,String>();
        // Entries take the form label:value, separated by semicolons.
        String eDetektivLocales = "English:en;Česky:cs";
        h.put("edetektiv_locale", eDetektivLocales);
        String eDetektivResources = "Default:eDetektiv_bb";
        h.put("edetektiv_datasource", eDetektivResources);
        UserAndGroups ug = MemCache.getPolicy(null, h);
        System.out.print("ug:\n");
        System.out.print("\tlogin="+ug.getLogin()+"\n");
        System.out.print("\tuser="+ug.getUser()+"\n");
        System.out.print("\tgroups="+ug.getGroupsString()+"\n");
        for(String t : ug.getPropTypes() ) {
            Map<String,String> resources = ug.getProps(t);
            for( Map.Entry<String,String> e: resources.entrySet()) 
                t = t+"\n\t"+e.getKey()+"="+e.getValue();
            System.out.print(t+"\n");
        }
    }

}
