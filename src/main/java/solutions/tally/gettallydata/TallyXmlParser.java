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
        int status = 0;
        //Check for null response
        if (xml == null) return status;
        //create document
        Document doc = parseDocument(xml);
        if (doc == null) return status;
        //Collect body node
        Node bodyNode = doc.getElementsByTagName("STATUS").item(0);

        if (bodyNode != null )
            status = Integer.parseInt(bodyNode.getTextContent());
        return status;

    }


    //Parse ledgers
    public static ArrayList<LedgerItem> parseLedgers(String xml, String tag) {

        //Return null is response is nil
        if (xml == null) return null;
        //Document to host the Xml parsed
        Document doc = parseDocument(xml);
        try {
            //collect body node
            //data node
            //collection node in data
            Element nBodyNode =  (Element) doc.getElementsByTagName("BODY").item(0);
            Element nDataNode = (Element) nBodyNode.getElementsByTagName("DATA").item(0);
            Element nCollectionNode = (Element)     nDataNode.getElementsByTagName("COLLECTION").item(0);
            NodeList nList = nCollectionNode.getElementsByTagName(tag);
            int count = nList.getLength();
            //Declare Ledger list
            ArrayList<LedgerItem> mItems = new ArrayList<>();
            LedgerItem lItem;

            for (int temp = 0; temp < count; temp++) { //Iterate through the tally ledgers
                Element nNode = (Element)    nList.item(temp);
                lItem = new LedgerItem();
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

    public static ArrayList<TrialBalanceItem> parseStatementItems(String xml) {

        //Return null is response is nil
        if (xml == null) return null;
        //Document to host the Xml parsed
        Document doc = parseDocument(xml);
        if (doc == null) return null;

        NodeList displayNames = doc.getElementsByTagName("DSPACCNAME");
        displayNames = doc.getElementsByTagName("DSPACCNAME");
        NodeList bsMainAmounts = doc.getElementsByTagName("BSMAINAMT");
        NodeList plSubAmounts = doc.getElementsByTagName("PLSUBAMT");
        doc.getElementsByTagName("PLAMT");
        ArrayList<Node> bsNames, OtherNames, OtherAmounts;
        OtherAmounts = new ArrayList<>();
        bsNames = new ArrayList<>();
        OtherNames = new ArrayList<>();

        for (int i = 0; i < displayNames.getLength(); i++) {
            Node name = displayNames.item(i);


            Element bal = (Element) displayNames.item(i);
            if (name.getParentNode().getNodeName().equalsIgnoreCase("BSNAME")) {
                bsNames.add(name);
            } else {
                OtherNames.add(name);
            }

        }

        for (int i = 0; i < bsMainAmounts.getLength(); i++) {
            Node arr = bsMainAmounts.item(i);
            if (arr.getParentNode().getNodeName().equalsIgnoreCase("PLAMT")){
                OtherAmounts.add(arr);
            }

        }



        int bs = bsNames.size();
        int other = OtherNames.size();
        int amt = OtherAmounts.size();

        for (int i = 0; i < bs; i++) { // Read Balance Sheet names
            Node name = bsNames.get(i);
            name.getLastChild().getTextContent();
        }

        for (int i = 0; i < other; i++) { // Read Other Accounts
            Node name = OtherNames.get(i);
            name.getLastChild().getTextContent();
        }

        for (int i = 0; i < amt; i++) { // Read Amounts
            Node amount = OtherAmounts.get(i);
            amount.getTextContent();
        }

        ArrayList<TrialBalanceItem> tbItems = new ArrayList<>();
        for (int i = 0; i < other; i++) {
            String item = OtherNames.get(i).getLastChild().getTextContent();
            String mSubOpening = plSubAmounts.item(i).getTextContent().trim();
            String mMainOpening = OtherAmounts.get(i).getTextContent().trim();
            double o = 0;
            o = mMainOpening.isEmpty() ? Double.parseDouble("0") : Double.parseDouble(mMainOpening);
            double oS = 0;
            String mSubClosing = plSubAmounts.item(i).getTextContent().trim();
            oS = mSubClosing.isEmpty() ? Double.parseDouble("0") : Double.parseDouble(mSubClosing);

            tbItems.add(new TrialBalanceItem(item, o,oS));
        }

        return tbItems;
    }



    public static String getClosingBalance(String xml){
        //Return null is response is null
        if (xml == null) return null;
        //Document to host the Xml parsed
        Document doc = parseDocument(xml);
        if (doc == null) return null;
        return doc.getElementsByTagName("BSCLOSING").item(0).getTextContent().trim();
    }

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
            String item = balanceSheetNames.item(i).getLastChild().getTextContent().trim();
            String mMainOpening = balanceSheetAmounts.item(i).getLastChild().getTextContent().trim();
            double o; // Turn amount and sub amount element string into double.
            if (mMainOpening.isEmpty()){o = Double.parseDouble("0");}else {
                o = Double.parseDouble(mMainOpening);
            }
            String mSubClosing = balanceSheetSubAmounts.item(i).getTextContent().trim();
            double oS;
            if (mSubClosing.isEmpty()){oS = Double.parseDouble("0");}else {
                oS = Double.parseDouble(mSubClosing);
            }

            if (!mMainOpening.isEmpty()) {
                items.add(new TrialBalanceItem(item, o));
            }
        }

        return items;
    }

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
        //declare variables for use
        String a;// hold temporary string values
        int count = dispNameNodes.getLength();
        for (int i = 0; i < count; i++) {
            BigDecimal BigDecimalVal;
            String name;
            try {
                name = dispNameNodes.item(i).getTextContent().trim();
            }catch(Exception exc){exc.printStackTrace(); name = "";}

            double c = Double.parseDouble("0"); //Default value in case of exception

            /*DSPOPCRAMTA Value*/
            try{
                a = dspopCr.item(i).getTextContent();
                if (a != null) { a = a.trim();}else {
                    a = "";
                }
                c = a.isEmpty() ? Double.parseDouble("0") : Double.parseDouble(a);
            }catch(Exception exc){exc.printStackTrace();}
            /*DSPOPDRAMTA value*/
            double d = Double.parseDouble("0");
            try{
                a = dspopDr.item(i).getTextContent().trim();
                d = a.isEmpty() ? Double.parseDouble("0") : Double.parseDouble(a);
            }catch(Exception exc){exc.printStackTrace();}

            double er = 0;

            try {
                BigDecimalVal = new BigDecimal(d);
                BigDecimal BigDecimalValB = new BigDecimal(c);
                er = Double.parseDouble(BigDecimalVal.add(BigDecimalValB).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }catch(Exception exc){exc.printStackTrace();}

            /*DSPCLCRAMTA Value*/
            double f = Double.parseDouble("0");
            try {a = dspclCr.item(i).getTextContent().trim();
                f = a.isEmpty() ? Double.parseDouble("0") : Double.parseDouble(a);
            }catch(Exception exc){exc.printStackTrace();}

            /*DSPCLDRAMTA value*/
            double g = Double.parseDouble("0");
            try{
                a = dspclDr.item(i).getTextContent().trim();

                g = a.isEmpty() ? Double.parseDouble("0") : Double.parseDouble(a);
            }catch(Exception exc){exc.printStackTrace();}

            double  ek = 0;

            try {
                 BigDecimalVal = new BigDecimal(g);
                BigDecimal BigDecimalValB = new BigDecimal(f);
                ek = Double.parseDouble(BigDecimalVal.add(BigDecimalValB).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }catch(Exception exc){exc.printStackTrace();}

            //Strings have been converted to doubles here
            /*Closing Balance = DSPCLDRAMTA + DSPCLCRAMTA*/
            //Opening Balance = DSPOPDRAMTA + DSPOPCRAMTA

            trialBalanceItems.add(new TrialBalanceItem(name,ek,er));

        }

        return trialBalanceItems;

    }

    //Xml String to Document Parser
    private static Document parseDocument(String xmlString) {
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
            is.setCharacterStream(new StringReader(xmlString));
            doc =  builder.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // A response that cannot be parsed yields a null document
        }
        return doc;
    }


    static ArrayList<CompanyInfo> parseCompanyConnections(String response) {

        if (response == null){
            return null;
        }
        Document mDoc = parseDocument(response);
        if (mDoc == null) return null;
        Node node = mDoc.getElementsByTagName("COMPANYCONNECTNAME").item(0);
        NodeList companyNames = mDoc.getElementsByTagName("COMPANYCONNECTNAME");
        NodeList companyIds = mDoc.getElementsByTagName("ACCOUNTINTERNALID");
        NodeList companySyncUrL = mDoc.getElementsByTagName("TRBURL");
        ArrayList<CompanyInfo> list = new ArrayList<>();
        int size = companyNames.getLength();
        //Basic Validation
        if (node != null){

            String n = companyNames.item(0).getTextContent();
            String id = mDoc.getElementsByTagName("ACCOUNTINTERNALID").item(0).getTextContent();
            String url = mDoc.getElementsByTagName("TRBURL").item(0).getTextContent();

            if (list.size() > 0)
                list.clear();

            for (int i = 0; i < size; i++){
                String _name = companyNames.item(i).getTextContent();
                String _id = companyIds.item(i).getTextContent();
                String _url = companySyncUrL.item(i).getTextContent();

                CompanyInfo info = new CompanyInfo(_name,_id,_url);
                list.add(info);
            }

        }
        return list;

    }


    public static String getServerCompanyName(String response) {

        if (null == response)
            return null;

        Document mDoc = parseDocument(response);
        if (mDoc == null) return null;
        Node serverCompanyName = mDoc.getElementsByTagName("SERVERCOMPANYNAME").item(0);
        return serverCompanyName != null ? serverCompanyName.getTextContent() : "";
    }
}
