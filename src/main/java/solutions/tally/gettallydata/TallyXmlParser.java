/*
 * Turns XML response strings into app values: a status code, ledger lists, trial-balance style
 * rows, a closing balance, company connection lists and a server company name. Every method is
 * static and parses through parseDocument, which builds a new DOM on each call with external
 * entities disabled where the parser allows, and returns null when parsing fails. Most methods
 * return null for null input or an unparsable document, while getStatus returns 0. The
 * row-building methods pair several getElementsByTagName lists by position, so they rely on the
 * row elements appearing in the same order and number in each list. If a list is shorter, item(i)
 * returns null and the call throws, except in parseDisplayAmounts, which catches each field on its
 * own.
 */
package solutions.tally.gettallydata;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import solutions.tally.gettallydata.ledger.model.LedgerItem;

public class TallyXmlParser {

    //Parses xml string and returns status
    public static int getStatus(String xml){
        // Returns 0 for null input, unparsable XML or a missing STATUS element; otherwise the
        // integer text of the first STATUS, so <STATUS>1</STATUS> gives 1. Non-numeric or padded
        // text throws NumberFormatException to the caller.
        int status = 0;
        //Check for null response
        if (xml == null) return status;
        //create document
        Document doc = parseDocument(xml);
        if (doc == null) return status;
        //Collect status node
        Node statusNode = doc.getElementsByTagName("STATUS").item(0);

        if (statusNode != null )
            status = Integer.parseInt(statusNode.getTextContent());
        return status;

    }


    //Parse ledgers
    public static ArrayList<LedgerItem> parseLedgers(String xml, String tag) {

        //Return null is response is nil
        if (xml == null) return null;
        //Document to host the Xml parsed
        Document doc = parseDocument(xml);
        // An unparsable document (null doc) or a missing BODY, DATA, COLLECTION, NAME attribute or
        // balance child throws inside this try. The exception is caught below and the call returns
        // null instead of a partial list.
        try {
            //collect body node
            //data node
            //collection node in data
            Element nBodyNode =  (Element) doc.getElementsByTagName("BODY").item(0);
            Element nDataNode = (Element) nBodyNode.getElementsByTagName("DATA").item(0);
            Element nCollectionNode = (Element)     nDataNode.getElementsByTagName("COLLECTION").item(0);
            // getElementsByTagName searches all descendants, so matching elements nested anywhere
            // under the collection are included.
            NodeList nList = nCollectionNode.getElementsByTagName(tag);
            int count = nList.getLength();
            //Declare Ledger list
            ArrayList<LedgerItem> mItems = new ArrayList<>();
            LedgerItem lItem;

            for (int temp = 0; temp < count; temp++) { //Iterate through the tally ledgers
                Element nNode = (Element)    nList.item(temp);
                lItem = new LedgerItem();
                // Type 1 when the tag is exactly "LEDGER", and 2 for any other tag.
                if (tag.equals("LEDGER"))  lItem.setType(1);
                else                       lItem.setType(2);
                lItem.setName(nNode.getAttributes().getNamedItem("NAME").getNodeValue().trim());
                lItem.setClosingBal(nNode.getElementsByTagName("CLOSINGBALANCE").item(0).getTextContent().trim());
                lItem.setOpeningBal(nNode.getElementsByTagName("OPENINGBALANCE").item(0).getTextContent().trim());

                mItems.add(lItem);
            }
            return mItems;
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Builds rows from DSPACCNAME names whose parent is not BSNAME, pairing the i-th such name
     * with the i-th BSMAINAMT under PLAMT and the i-th PLSUBAMT in the whole document. Blank
     * amount text becomes 0.
     */
    public static ArrayList<TrialBalanceItem> parseStatementItems(String xml) {

        //Return null is response is nil
        if (xml == null) return null;
        //Document to host the Xml parsed
        Document doc = parseDocument(xml);
        if (doc == null) return null;

        NodeList displayNames = doc.getElementsByTagName("DSPACCNAME");
        NodeList bsMainAmounts = doc.getElementsByTagName("BSMAINAMT");
        NodeList plSubAmounts = doc.getElementsByTagName("PLSUBAMT");
        ArrayList<Node> bsNames, otherNames, otherAmounts;
        otherAmounts = new ArrayList<>();
        bsNames = new ArrayList<>();
        otherNames = new ArrayList<>();

        for (int i = 0; i < displayNames.getLength(); i++) {
            Node name = displayNames.item(i);
            // Names under BSNAME are kept apart and never reach the returned list.
            if (name.getParentNode().getNodeName().equalsIgnoreCase("BSNAME")) {
                bsNames.add(name);
            } else {
                otherNames.add(name);
            }

        }

        for (int i = 0; i < bsMainAmounts.getLength(); i++) {
            Node arr = bsMainAmounts.item(i);
            if (arr.getParentNode().getNodeName().equalsIgnoreCase("PLAMT")){
                otherAmounts.add(arr);
            }

        }



        int bs = bsNames.size();
        int other = otherNames.size();

        for (int i = 0; i < bs; i++) { // Read Balance Sheet names
            Node name = bsNames.get(i);
            name.getLastChild().getTextContent();
        }

        ArrayList<TrialBalanceItem> tbItems = new ArrayList<>();
        // The loop runs once per collected name; with fewer PLAMT amounts, get(i) throws
        // IndexOutOfBoundsException, and a missing PLSUBAMT makes item(i) null and throws
        // NullPointerException.
        for (int i = 0; i < other; i++) {
            // Takes the text of the name element's last child node, not the whole element.
            String name = otherNames.get(i).getLastChild().getTextContent();
            String mainText = otherAmounts.get(i).getTextContent().trim();
            double mainAmount = mainText.isEmpty() ? 0 : Double.parseDouble(mainText);
            String subText = plSubAmounts.item(i).getTextContent().trim();
            double subAmount = subText.isEmpty() ? 0 : Double.parseDouble(subText);

            tbItems.add(new TrialBalanceItem(name, mainAmount, subAmount));
        }

        return tbItems;
    }



    /**
     * Returns the trimmed text of the first BSCLOSING element; if there is none, item(0) is null
     * and the call throws NullPointerException.
     */
    public static String getClosingBalance(String xml){
        //Return null is response is null
        if (xml == null) return null;
        //Document to host the Xml parsed
        Document doc = parseDocument(xml);
        if (doc == null) return null;
        return doc.getElementsByTagName("BSCLOSING").item(0).getTextContent().trim();
    }

    /**
     * Pairs the i-th BSNAME, BSAMT and BSSUBAMT by position and reads each amount as a double,
     * with blank text read as 0.
     */
    public static ArrayList<TrialBalanceItem> parseBalanceSheet(String xmlString) {

        //Return null is response is null
        if (xmlString == null) return null;
        //Document to host the Xml parsed
        Document doc = parseDocument(xmlString);
        if (doc == null) return null;

        //node to host the balance sheet names
        NodeList balanceSheetNames = doc.getElementsByTagName("BSNAME");
        NodeList balanceSheetAmounts = doc.getElementsByTagName("BSAMT");
        NodeList balanceSheetSubAmounts = doc.getElementsByTagName("BSSUBAMT");

        //count number of elements in rows
        int count = balanceSheetNames.getLength();

        //Declare trial balance items
        ArrayList<TrialBalanceItem> items = new ArrayList<>();
        //Prepare data for output to UI
        for (int i = 0; i < count; i++) {
            String name = balanceSheetNames.item(i).getLastChild().getTextContent().trim();
            // The main amount comes from the last child of BSAMT, while the sub amount below uses
            // the whole BSSUBAMT text.
            String mainText = balanceSheetAmounts.item(i).getLastChild().getTextContent().trim();
            double mainAmount; // Turn amount and sub amount element string into double.
            if (mainText.isEmpty()){mainAmount = 0;}else {
                mainAmount = Double.parseDouble(mainText);
            }
            String subText = balanceSheetSubAmounts.item(i).getTextContent().trim();
            double subAmount;
            if (subText.isEmpty()){subAmount = 0;}else {
                subAmount = Double.parseDouble(subText);
            }

            // Rows whose BSAMT text is blank are dropped, so the list can be shorter than the
            // BSNAME count; each kept item holds only the name and main amount.
            if (!mainText.isEmpty()) {
                items.add(new TrialBalanceItem(name, mainAmount));
            }
        }

        return items;
    }

    /**
     * Makes one item per DSPDISPNAME. Its closing and opening balances are each the sum of the
     * debit and credit amounts found at the same position.
     */
    public static ArrayList<TrialBalanceItem> parseDisplayAmounts(String xml) {

        //Return null is response is nil
        if (xml == null) return null;
        //Document to host the Xml parsed
        Document doc = parseDocument(xml);
        if (doc == null) return null;

        ArrayList<TrialBalanceItem> trialBalanceItems = new ArrayList<>();
        NodeList dispNameNodes = doc.getElementsByTagName("DSPDISPNAME");
        NodeList dspopCr = doc.getElementsByTagName("DSPOPCRAMTA");
        NodeList dspopDr = doc.getElementsByTagName("DSPOPDRAMTA");
        NodeList dspclCr = doc.getElementsByTagName("DSPCLCRAMTA");
        NodeList dspclDr = doc.getElementsByTagName("DSPCLDRAMTA");
        String text;
        int count = dispNameNodes.getLength();
        for (int i = 0; i < count; i++) {
            String name;
            // A missing or unreadable name becomes an empty string and the row is still built.
            try {
                name = dispNameNodes.item(i).getTextContent().trim();
            }catch(Exception exc){exc.printStackTrace(); name = "";}

            // Each amount has its own try, so a missing element or non-numeric text leaves just
            // that value at 0.
            double openingCredit = 0; //Default value in case of exception

            /*DSPOPCRAMTA Value*/
            try{
                text = dspopCr.item(i).getTextContent();
                if (text != null) { text = text.trim();}else {
                    text = "";
                }
                openingCredit = text.isEmpty() ? 0 : Double.parseDouble(text);
            }catch(Exception exc){exc.printStackTrace();}
            /*DSPOPDRAMTA value*/
            double openingDebit = 0;
            try{
                text = dspopDr.item(i).getTextContent().trim();
                openingDebit = text.isEmpty() ? 0 : Double.parseDouble(text);
            }catch(Exception exc){exc.printStackTrace();}

            double openingBalance = 0;

            try {
                // Adds the two amounts in BigDecimal, rounds half-up to two places and converts
                // the result back to a double. For example, debit -1200.5 and credit 0.004 sum to
                // -1200.496, which rounds to "-1200.50" and gives -1200.5.
                openingBalance = Double.parseDouble(new BigDecimal(openingDebit).add(new BigDecimal(openingCredit)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }catch(Exception exc){exc.printStackTrace();}

            /*DSPCLCRAMTA Value*/
            double closingCredit = 0;
            try {text = dspclCr.item(i).getTextContent().trim();
                closingCredit = text.isEmpty() ? 0 : Double.parseDouble(text);
            }catch(Exception exc){exc.printStackTrace();}

            /*DSPCLDRAMTA value*/
            double closingDebit = 0;
            try{
                text = dspclDr.item(i).getTextContent().trim();

                closingDebit = text.isEmpty() ? 0 : Double.parseDouble(text);
            }catch(Exception exc){exc.printStackTrace();}

            // The item receives the closing balance before the opening balance in its constructor
            // arguments.
            double closingBalance = 0;

            try {
                closingBalance = Double.parseDouble(new BigDecimal(closingDebit).add(new BigDecimal(closingCredit)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }catch(Exception exc){exc.printStackTrace();}

            //Strings have been converted to doubles here
            /*Closing Balance = DSPCLDRAMTA + DSPCLCRAMTA*/
            //Opening Balance = DSPOPDRAMTA + DSPOPCRAMTA

            trialBalanceItems.add(new TrialBalanceItem(name,closingBalance,openingBalance));

        }

        return trialBalanceItems;

    }

    //Xml String to Document Parser
    private static Document parseDocument(String xmlString) {
        // A new factory and builder are made on every call, so no parser state is shared between
        // parses.
        InputSource is = null;
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse external entities; parsers that do not know these features are left as they are
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            is = new InputSource();
            // Reads from a character stream, so the string's characters are used as given and no
            // byte decoding takes place.
            is.setCharacterStream(new StringReader(xmlString));
            doc =  builder.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // A response that cannot be parsed yields a null document
        }
        return doc;
    }


    /**
     * Returns null for null input or unparsable XML, an empty list when there is no
     * COMPANYCONNECTNAME, and otherwise one CompanyInfo per name. Each one pairs the i-th name,
     * ACCOUNTINTERNALID and TRBURL by position, with the text left untrimmed.
     */
    static ArrayList<CompanyInfo> parseCompanyConnections(String response) {

        if (response == null){
            return null;
        }
        Document mDoc = parseDocument(response);
        if (mDoc == null) return null;
        // The first name node is used only to check that at least one company is present.
        Node node = mDoc.getElementsByTagName("COMPANYCONNECTNAME").item(0);
        NodeList companyNames = mDoc.getElementsByTagName("COMPANYCONNECTNAME");
        NodeList companyIds = mDoc.getElementsByTagName("ACCOUNTINTERNALID");
        NodeList companyUrls = mDoc.getElementsByTagName("TRBURL");
        ArrayList<CompanyInfo> list = new ArrayList<>();
        int size = companyNames.getLength();
        //Basic Validation
        if (node != null){

            for (int i = 0; i < size; i++){
                String name = companyNames.item(i).getTextContent();
                // A missing id or URL at this position makes item(i) null, and the call throws
                // NullPointerException.
                String id = companyIds.item(i).getTextContent();
                String url = companyUrls.item(i).getTextContent();

                CompanyInfo info = new CompanyInfo(name,id,url);
                list.add(info);
            }

        }
        return list;

    }


    /**
     * Returns null for null input or unparsable XML, an empty string when there is no
     * SERVERCOMPANYNAME element, and otherwise the untrimmed text of the first one.
     */
    public static String getServerCompanyName(String response) {

        if (null == response)
            return null;

        Document mDoc = parseDocument(response);
        if (mDoc == null) return null;
        Node serverCompanyName = mDoc.getElementsByTagName("SERVERCOMPANYNAME").item(0);
        return serverCompanyName != null ? serverCompanyName.getTextContent() : "";
    }
}
