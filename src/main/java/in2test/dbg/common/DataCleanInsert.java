package in2test.dbg.common;

import in2test.util.Log;
import in2test.util.SetList;
import in2test.util.schema.SchemaReader;
import in2test.util.schema.ids.SchemaIdentifier;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;

import java.util.ArrayList;
import java.util.List;

/**
 * Creation, storage, and execution of INSERT commands to copy selected rows from 
 * a source data table to a destination data table.
 *
 * To use this class
 * 1-Declare the DataCleanInsert object
 *       DataCleanInsert cleaner = new DataCleanInsert("destination", destDatacon, display);
 * 2-Add all tables to which data will be inserted
 *        cleaner.addTableBegin("COUNTRY");
 * 3-Add the INSERT commands to obtain the data
 *       cleaner.addTableCommand("INSERT INTO...");
 * 4-display the generated sql commands
 *        cleaner.toString();
 *     or execute the commands
 *        cleaner.runCommands(destDatacon);
 */

public class DataCleanInsert
{
    /**
     * Dummy interface for status callback
     */
    public class DataCleanerStatusInterfaceDefault implements DataCleanerStatusInterface
    {
        @Override
        public void showStatus(String status)
        {
            //no nothing
        }
    }

    /**
     * Interface for status callback
     */
    public interface DataCleanerStatusInterface
    {
        public void showStatus(String status);
    }

    
    
    // holder to manage order of execution and print
    private class Command
    {
        /**
         * Commands are kept in insertion order. Comment lines start with "--".
         */
        private List lst = new ArrayList();
        
        public Command()
        {
        }
        public void add(String c)
        {
            // empty commands are not added
            if(!c.equals(""))
            {
                lst.add(c);
            }
        }
        
        private void write(StringBuilder sb, int index)
        {
            String command = (String) lst.get(index);
            // Comment lines are written without the query terminator.
            if(command.startsWith("--")) // do not append commentary character
            {
                sb.append("\n" + command);
            }
            else
            {
                sb.append("\n" + command + endQueryChar);
            }
        }
        
        
        
        public void write(StringBuilder sb, boolean forward)
        {
            if(forward)
            {
                for(int i=0; i<lst.size(); i++)
                {
                    write(sb, i);
                }
            }
            else
            {
                for(int i=lst.size()-1; i>=0; i--)
                {
                    write(sb, i);
                }
            }
            
            // add the command that closes a stored code block
            if(!endBlockCommand.equals(""))
            {
                sb.append("\n" + endBlockCommand);
            }
        }

        /**
         * Execute all commands against the data container
         * @param db
         */
        public void write(Data db, DataCleanerStatusInterface display)
        {
            for(int i=0; i<lst.size(); i++)
            {
                String sql = (String) lst.get(i);
                // Statements run without endQueryChar. Status shows at most 64 characters, e.g. a
                // 100-character statement appears as its first 64 characters plus "...".
                if(!sql.startsWith("--")) // skip commented out commands
                {
                    String dsql = sql.length()>64 ? sql.substring(0,64) + "..." : sql;
                    display.showStatus("Executing " +  dsql);
                    db.execute(sql);
                }
            }
        }

    }
    
    // data holder
    boolean prepared = false;
    DataCleanerStatusInterface display;
    Data db = null;
    SchemaReaderJdbcData sr = null;
    String destination = "";
    private List<String> tables = new ArrayList();
    
    // command holders
    private Command copyCommands = new Command();
    private Command deleteCommands = new Command();
    private Command disableKeyCommands = new Command();
    private Command enableKeyCommands = new Command();
    private SetList toProcessTables = new SetList();
    private SetList toProcessFKs = new SetList();
    
    
    // symbol at the end of a query command
    protected String endQueryChar = "";
    
    // command at the end of a stored code block
    protected String endBlockCommand = "";


    
    /**
     * destCatSch is split into catalog and schema for the reader, and is also kept whole as the
     * prefix of every generated table name, e.g. "sch.COUNTRY".
     */
    public DataCleanInsert(String destCatSch, Data destDb, DataCleanerStatusInterface display)
    {
        this.destination = destCatSch;
        this.db = destDb;
        SchemaIdentifier destSchema = new SchemaIdentifier(destCatSch);
        this.sr = new SchemaReaderJdbcData(this.db, destSchema.getCat(), destSchema.getSch());
        // Incoming foreign keys must be loaded because prepare() follows them to pull referencing
        // tables into the set to be cleaned.
        sr.setUseIncomingFKs(true);
        // Caching matters because prepare() and prepareCommands() read the same tables repeatedly.
        sr.setUseCache(true);
        
        // Both values depend on the DBMS type and may be empty, in which case nothing is appended.
        endQueryChar = sr.getDbmsType().getEndSQLQueryChar();
        endBlockCommand = sr.getDbmsType().getEndSQLBlockCommand();
        
        
        // A null display is replaced by a no-op callback, so the rest of the class never checks it
        // for null.
        if(display != null)
            this.display = display;
        else
            this.display = new DataCleanerStatusInterfaceDefault();
    }

    /**
     * add table to process, adding its commands at the beginning
     * @param tableName
     */
    public void addTableBegin(String tableName)
    {
        this.display.showStatus("Adding table "  + tableName + " for processing ...");
        
        tables.add(tableName);
        
        // if table has an auto increment column, allow insertion at the beginning
        if(!sr.getDbmsType().getEnableIdentityCommand(destination + "." + tableName).equals(""))
        {
            SchemaReader.Table tab = sr.readTable(tableName);
            if(tab.hasAutoincrementColumns())
            {
                copyCommands.add(sr.getDbmsType().getEnableIdentityCommand(destination + "." + tableName));
            }
        }
    }

    /**
     * add table to process, adding its commands at the end of the command list
     * @param tableName
     */
    public void addTableEnd(String tableName)
    {
        tables.add(tableName);
        
        // if table has an auto increment column, disable identity insertion at the end
        if(!sr.getDbmsType().getDisableIdentityCommand(destination + "." + tableName).equals(""))
        {
            SchemaReader.Table tab = sr.readTable(tableName);
            if(tab.hasAutoincrementColumns())
            {
                copyCommands.add(sr.getDbmsType().getDisableIdentityCommand(destination + "." + tableName));
            }
        }
    }
    
    /**
     * add sql command to copy data 
     * @param sql
     */
    public void addTableCommand(String sql)
    {
        copyCommands.add(sql);
    }
    
    /**
     * Runs once, guarded by prepared. Tables added after the first toString() or runCommands() get
     * no DELETE or key commands.
     */
    private void prepare()
    {
        for(int i=0; i<tables.size(); i++)
        {
            this.toProcessTables.add(tables.get(i));
        }
        
        // get all tables related with current set to be deleted  
        for(int index=0; index<this.toProcessTables.size(); index++)
        {
            this.display.showStatus("Preparing table " + (String) this.toProcessTables.get(index) + " ...");
            
            // read table
            sr.readTable((String) this.toProcessTables.get(index));

            List<SchemaReader.ForeignKey> outgoingFKs = sr.getCurrentTable().getFKs();
            List<SchemaReader.ForeignKey> incomingFKs = sr.getCurrentTable().getIncomingFKs();

            // save all tables to be processed and foreign keys
            for(int i=0; i<outgoingFKs.size(); i++)
            {
                SchemaReader.ForeignKey fk = outgoingFKs.get(i);
                this.toProcessFKs.add(fk, fk.getName());
                this.toProcessTables.add(fk.getToTableIdentifier().getTab());
            }

            for(int i=0; i<incomingFKs.size(); i++)
            {
                SchemaReader.ForeignKey fk = incomingFKs.get(i);
                this.toProcessFKs.add(fk, fk.getName());
                this.toProcessTables.add(fk.getFromTableIdentifier().getTab());
            }
        }
        
        
        
        prepareCommands();

        prepared = true;
    }
    
    
    private void prepareCommands()
    {
        // generate sql with foreign key definitions
        for(int i=0; i<this.toProcessFKs.size(); i++) // for each foreign key to process
        {
            SchemaReader.ForeignKey key = (SchemaReader.ForeignKey) this.toProcessFKs.get(i);
            
            // if incoming fks are requested, these commands must be prepared
            if(key.getFromTable() == null) // its an incoming fk
            {
                SchemaReader.Table tab = sr.readTable(key.getFromTableShortName());
                key.setFromTable(tab);
            }
            this.disableKeyCommands.add(key.getDisableForeignKeyCommand(this.destination));
            this.enableKeyCommands.add(key.getEnableForeignKeyCommand(this.destination));
        }
        
        // generate disable constraint for tables, if foreign keys cannot be disabled
        // use constraints
        for(int i=0; i<this.toProcessTables.size(); i++) // for each table to process
        {
            // Where single keys cannot be disabled, table-level constraint commands are used as
            // well. Empty key commands are dropped by Command.add.
            if(!db.getDbmsType().canDisableForeignKey())
            {
                this.disableKeyCommands.add(sr.getDbmsType().getDisableConstraintsCommand((String) this.toProcessTables.get(i)));
                this.enableKeyCommands.add(sr.getDbmsType().getEnableConstraintsCommand((String) this.toProcessTables.get(i)));
            }
            
            String tableName = ((String) this.toProcessTables.get(i));
            String tableFullName = this.destination + "." + tableName;
            // Every table in the closure is emptied, not only those added by the caller. The order
            // does not matter because keys are disabled first.
            this.deleteCommands.add("DELETE FROM " + tableFullName);
        }

    }
    
    /**
     * Write a comment line in the sql command list
     * @param comment
     */
    public void writeComment(String comment)
    {
        // The "--" prefix makes this line print in toString() and be skipped by runCommands().
        this.copyCommands.add("--" + comment);
    }
    
    /**
     * Compose the sql sequence to produce the cleaning and return it
     *
     */
    @Override
    public String toString()
    {
        this.display.showStatus("Preparing commands ...");
        
        // toString() is not read-only: the first call builds all command lists.
        if(!prepared)
        {
            prepare();
        }
        
        StringBuilder text = new StringBuilder();
        text.append("-------- SQL Commands to populate the destination database ---------");
        
        text.append("\n\n-------- Temporarily disabling foreign keys ---------");
        disableKeyCommands.write(text, true);
        
        text.append("\n\n-------- Deleting previous contents in destination database ---------");
        deleteCommands.write(text, true);
        
        text.append("\n\n-------- Inserting into destination database ---------");
        copyCommands.write(text, true);        

        text.append("\n\n-------- Re-Enabling foreign keys ---------");
        enableKeyCommands.write(text, true);

        this.display.showStatus("End of command preparation");
        
        return text.toString();
    }
    
    
    /**
     * Run the sql sequence to erase the selected tables, against current Data object
     *
     */
    public void runCommands(Data db)
    {
        this.display.showStatus("Preparing commands ...");
        Log.writeAlways("Preparing commands ...");
        if(!prepared)
        {
            prepare();
        }
        
        this.display.showStatus("Disabling foreign keys ...");
        Log.writeAlways("Disabling foreign keys ...");
        // Same order as toString(): disable keys, delete, insert, re-enable. The deletes and
        // inserts rely on the keys being off.
        disableKeyCommands.write(db, this.display);
        
        this.display.showStatus("Deleting old data ...");
        Log.writeAlways("Deleting old data ...");
        deleteCommands.write(db, this.display);
        this.display.showStatus("Inserting into reduced database ...");
        Log.writeAlways("Inserting into reduced database ...");

        copyCommands.write(db, this.display);
        this.display.showStatus("Enabling Foreign Keys ...");
        Log.writeAlways("Enabling Foreign Keys ...");

        enableKeyCommands.write(db, this.display);
        this.display.showStatus("End of Command execution");
        Log.writeAlways("End of Command execution");
        
    }
    

}
